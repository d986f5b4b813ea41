/*
 * Holds one feedback answer for submission. It carries the device and question ids, the question's
 * RangeType, a discrete range answer, an open-ended text answer and string metadata. Nulls are
 * left out of the JSON, so an unset answer is simply absent.
 */
package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedbackSubmissionData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String deviceId;
    private String questionId;
    /**
     * A boxed Integer, so an unset answer stays null and is omitted, where an int would always be
     * written as 0.
     */
    private Integer discreteRangeAnswer;
    private String openEndedAnswer;
    /**
     * Free-form string pairs sent with the answer; null until set and then omitted.
     */
    private Map<String, String> metaData;
    private RangeType questionType;

    public String getDeviceId()
    {
        return deviceId;
    }

    public Integer getDiscreteRangeAnswer()
    {
        return discreteRangeAnswer;
    }

    public Map<String, String> getMetaData()
    {
        return metaData;
    }

    public String getOpenEndedAnswer()
    {
        return openEndedAnswer;
    }

    public String getQuestionId()
    {
        return questionId;
    }

    public RangeType getQuestionType() {
        return questionType;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public void setDiscreteRangeAnswer(Integer discreteRangeAnswer)
    {
        this.discreteRangeAnswer = discreteRangeAnswer;
    }

    public void setMetaData(Map<String, String> metaData)
    {
        this.metaData = metaData;
    }

    public void setOpenEndedAnswer(String openEndedAnswer)
    {
        this.openEndedAnswer = openEndedAnswer;
    }

    public void setQuestionId(String questionId)
    {
        this.questionId = questionId;
    }

    public void setQuestionType(RangeType questionType) {
        this.questionType = questionType;
    }
}
