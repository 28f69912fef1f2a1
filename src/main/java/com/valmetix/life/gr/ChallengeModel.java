/*
 * Holds one challenge's details in public fields set by the constructor; the period dates and the
 * completed step count start unset and are filled in later by separate setters.
 */
package com.valmetix.life.gr;

public class ChallengeModel {

    public String id;
    public String name;
    public String description;
    public String imageUrl;
    public String startDate;
    public String endDate;
    public int goal;

    /**
     * Dates of the current period, kept apart from the whole challenge's dates; both stay null
     * until setPeriod runs.
     */
    public String periodStartDate;
    public String periodEndDate;

    public int stepsComplete;

    public ChallengeModel(String id, String name, String description, String imageUrl, String startDate, String endDate, int goal) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.imageUrl = imageUrl;
        this.startDate = startDate;
        this.endDate = endDate;
        this.goal = goal;
    }

    public void setPeriod(String startDate, String endDate) {
        this.periodStartDate = startDate;
        this.periodEndDate = endDate;
    }

    public void setStepsComplete(int stepsComplete) {
        this.stepsComplete = stepsComplete;
    }

}
