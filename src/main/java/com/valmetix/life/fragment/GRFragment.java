/*
 * Shows the user's active challenge, taken from the GRService singleton, together with disconnect,
 * go-to-platform and see-more buttons. onCreateView shows a spinner, passes a listener to
 * GRService, and starts GRSyncService. The listener hides the spinner and then fills the challenge
 * panel, calls hideActiveChallengeSection when there is no challenge, or writes placeholder text
 * on failure. onViewCreated sizes both panels from the visible window. loadChallengeData stores
 * the challenge id for the see-more button and starts a background image download.
 */
package com.valmetix.life.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmetix.life.R;
import com.valmetix.life.activity.MainActivity;
import com.valmetix.life.gr.ChallengeModel;
import com.valmetix.life.gr.GRService;
import com.valmetix.life.gr.GRSyncService;
import com.valmetix.life.gr.GRUtils;

import java.io.InputStream;
import java.net.URL;

public class GRFragment extends BaseFragment implements View.OnClickListener {
    private ProgressBar progress;
    private View activeChallengeView;
    private View infoLayout;
    /**
     * This holds the visible frame height minus the title dimension and is set in onViewCreated.
     */
    private int height;
    /**
     * This is set only when a challenge was loaded, and stays null otherwise, yet see-more still
     * passes it on.
     */
    private String challengeId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gr_screen, container, false);
        view.findViewById(R.id.btn_disconnect).setOnClickListener(this);
        view.findViewById(R.id.btn_goto_plarform).setOnClickListener(this);
        view.findViewById(R.id.see_more_btn).setOnClickListener(this);
        infoLayout = view.findViewById(R.id.info_layout);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        activeChallengeView = view.findViewById(R.id.active_challenge_layout);
        // The spinner stays visible until the listener below fires, and the listener hides it
        // whatever the outcome.
        progress.setVisibility(View.VISIBLE);
        GRService.getInstance().requestActiveChallenge(new GRService.ResponseListener() {
            @Override
            public void onResponse(boolean success, String errorMessage) {
                progress.setVisibility(View.INVISIBLE);
                // There are three outcomes: failure gives placeholder text, success with no
                // challenge calls hideActiveChallengeSection, and success with a challenge
                // populates the panel.
                if (success) {
                    ChallengeModel challenge = GRService.getInstance().getActiveChallenge();
                    if (challenge != null) {
                        loadChallengeData(challenge);
                    } else {
                        hideActiveChallengeSection();
                    }
                } else {
                    loadEmptyChallengeData();
                }
            }
        });
        // The sync service is started on every view creation, independently of the challenge
        // request above.
        Intent intent = new Intent(getActivity(), GRSyncService.class);
        getActivity().startService(intent);
        return view;
    }

    /**
     * The dates and percent are blanked so only the placeholder name shows.
     */
    private void loadEmptyChallengeData() {
        ((TextView) activeChallengeView.findViewById(R.id.challenge_name)).setText("NO ACTIVE CHALLENGE");
        ((TextView) activeChallengeView.findViewById(R.id.challenge_start)).setText("");
        ((TextView) activeChallengeView.findViewById(R.id.challenge_end)).setText("");
        ((TextView) activeChallengeView.findViewById(R.id.complete_percent)).setText("");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getWindowVisibleDisplayFrame returns the area not covered by system bars. For example, a
        // 1920 px frame minus a 150 px title gives 1770 px for each panel.
        Rect rectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int bottomHeight = (int) getResources().getDimension(R.dimen.custom_title_height);
        height = rectangle.height() - bottomHeight;
        infoLayout.getLayoutParams().height = height;
        // Both panels get the same height, so each one fills the space below the title.
        activeChallengeView.getLayoutParams().height = height;
    }

    private void loadChallengeData(ChallengeModel challenge) {
        // This id is kept for the see-more button in onClick.
        challengeId = challenge.id;
        activeChallengeView.findViewById(R.id.challenge_image).setVisibility(View.VISIBLE);
        activeChallengeView.findViewById(R.id.challenge_mask).setVisibility(View.VISIBLE);
        ((TextView) activeChallengeView.findViewById(R.id.challenge_name)).setText(challenge.name);
        ((TextView) activeChallengeView.findViewById(R.id.challenge_start)).setText(getString(R.string.challenge_start_date, GRUtils.reformatDate(challenge.startDate)));
        ((TextView) activeChallengeView.findViewById(R.id.challenge_end)).setText(getString(R.string.challenge_end_date, GRUtils.reformatDate(challenge.endDate)));
        ((TextView) activeChallengeView.findViewById(R.id.complete_percent)).setText(getString(R.string.percent_complete, GRUtils.getPercentComplete(challenge.goal, challenge.stepsComplete) + "%"));
        // With no URL, no download starts and the image view keeps whatever the layout supplies.
        if (challenge.imageUrl != null) {
            ImageView challengeImage = (ImageView) activeChallengeView.findViewById(R.id.challenge_image);
            new DownloadImageTask(challengeImage).execute(challenge.imageUrl);
        }
    }

    private void hideActiveChallengeSection() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.see_more_btn:
                GRUtils.openChallenge(getActivity(), challengeId);
                break;
            case R.id.btn_disconnect:
                GRService.getInstance().disconnect();
                ((MainActivity) getActivity()).refreshTab(2);
                break;
            case R.id.btn_goto_plarform:
                GRUtils.goToPlatform(getActivity());
                break;
        }
    }

    /**
     * The download runs in doInBackground on a worker thread, and onPostExecute sets the bitmap on
     * the UI thread. On any exception the result is null, so the image is cleared.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used, matching the single argument passed to execute.
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
}
