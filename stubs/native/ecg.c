/*
 * Stand-in for the band vendor's native ECG library "New-J-Style" (shipped only as a binary .so
 * with the vendor's SDK, served by no registry), for com.valmetix.life.tool.EcgNative.
 * HeartRateFragment feeds it one 8-bit sample at a time (250 Hz): EcgInserData(sample), then
 * EcgProcessData(tempBuf[501], hearrate[2]) after each; every 500 samples (2 s) a block is
 * ready: it returns 1, tempBuf holds the filtered block (baseline removed, smoothed, around 0)
 * and hearrate[0] the heart rate in beats per minute from the R-R intervals (0 while unknown).
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libNew-J-Style.so ecg.c -lm
 */
#include <jni.h>
#include <string.h>

#define FS 250
#define BLOCK (2 * FS)
#define REFRACTORY (FS / 5)      /* 200 ms between R peaks at least */
#define SMOOTH 4                 /* moving average over 4 samples (16 ms) */
#define PEAKS 9                  /* R peaks kept: up to 8 intervals for the rate */

static short block[BLOCK];       /* raw samples of the block being filled */
static int count;                /* samples in block */
static double baseline;          /* slow running mean (baseline wander) */
static int started;
static short hist[SMOOTH];       /* last raw samples, for smoothing across blocks */
static int histPos;
static long sampleNo;            /* samples processed since EcgIni */
static long peaks[PEAKS];        /* sample numbers of the last R peaks */
static int peakCount;
static int above;                /* inside a peak: filtered signal over the threshold */
static long candPos;             /* position and height of the highest sample of that peak */
static double candVal;
static int rate;

static void reset(void)
{
    count = 0; started = 0; baseline = 0; histPos = 0; sampleNo = 0;
    peakCount = 0; above = 0; candPos = 0; candVal = 0; rate = 0;
    memset(hist, 0, sizeof hist);
}

static void addPeak(long pos)
{
    if (peakCount > 0 && pos - peaks[peakCount - 1] < REFRACTORY)
        return;
    if (peakCount == PEAKS) {
        memmove(peaks, peaks + 1, (PEAKS - 1) * sizeof peaks[0]);
        peakCount--;
    }
    peaks[peakCount++] = pos;
}

/* rate from the mean of the plausible intervals (30..300 bpm) among the kept peaks */
static int heartRate(void)
{
    long sum = 0;
    int n = 0, i;
    for (i = 1; i < peakCount; i++) {
        long d = peaks[i] - peaks[i - 1];
        if (d >= REFRACTORY && d <= 2 * FS) { sum += d; n++; }
    }
    return n ? (int) (60.0 * FS * n / sum + 0.5) : rate;
}

static void process(short *out)
{
    double f[BLOCK], max = 0, thr;
    int i, j;
    for (i = 0; i < BLOCK; i++) {
        double s = 0;
        if (!started) {
            baseline = block[i];
            for (j = 0; j < SMOOTH; j++) hist[j] = block[i];
            started = 1;
        }
        hist[histPos] = block[i];
        histPos = (histPos + 1) % SMOOTH;
        for (j = 0; j < SMOOTH; j++) s += hist[j];
        s /= SMOOTH;
        baseline += (s - baseline) / 64;    /* time constant ~0.25 s, well above an R wave */
        f[i] = s - baseline;
        if (f[i] > max) max = f[i];
        out[i] = (short) (f[i] < 0 ? f[i] - 0.5 : f[i] + 0.5);
    }
    /* R peaks: local maximum of each excursion above 60% of the block's maximum */
    thr = max * 0.6;
    if (max < 4) thr = 1e9;                 /* flat block: no peaks */
    for (i = 0; i < BLOCK; i++, sampleNo++) {
        if (f[i] > thr) {
            if (!above || f[i] > candVal) { candVal = f[i]; candPos = sampleNo; }
            above = 1;
        } else if (above) {
            above = 0;
            addPeak(candPos);
        }
    }
    rate = heartRate();
}

JNIEXPORT jint JNICALL Java_com_valmetix_life_tool_EcgNative_EcgIni(JNIEnv *env, jclass cls, jint length)
{
    reset();
    return 1;
}

JNIEXPORT jint JNICALL Java_com_valmetix_life_tool_EcgNative_EcgInserData(JNIEnv *env, jclass cls, jshort sample)
{
    if (count >= BLOCK)
        return 0;                           /* block full and not yet taken */
    block[count++] = sample;
    return count;
}

JNIEXPORT jint JNICALL Java_com_valmetix_life_tool_EcgNative_EcgProcessData(JNIEnv *env, jclass cls,
        jshortArray data, jshortArray outData)
{
    short out[BLOCK];
    jsize n;
    if (count < BLOCK || data == NULL)
        return 0;
    process(out);
    count = 0;
    n = (*env)->GetArrayLength(env, data);
    (*env)->SetShortArrayRegion(env, data, 0, n < BLOCK ? n : BLOCK, out);
    if (outData != NULL && (*env)->GetArrayLength(env, outData) > 0) {
        jshort r = (jshort) rate;
        (*env)->SetShortArrayRegion(env, outData, 0, 1, &r);
    }
    return 1;
}

JNIEXPORT jint JNICALL Java_com_valmetix_life_tool_EcgNative_EcgProcessDebug(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_valmetix_life_tool_EcgNative_TestCalTime(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}
