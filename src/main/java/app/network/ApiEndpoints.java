/*
 * Builds one request per server endpoint and runs it on a new background task, so each method
 * returns at once and the result later reaches respCb through onPostExecute on the main thread.
 * GET methods send no body, while POST methods pass the request object, which BaseRequestTask
 * serializes to JSON. Endpoint paths are relative, and BaseRequestTask.sendRequest prepends the
 * base URL from AppConfig.
 */
package app.network;

import com.renlevik.android.dataobjects.BannerListResponse;
import com.renlevik.android.dataobjects.ClientVersionCheckRequest;
import com.renlevik.android.dataobjects.ClientVersionCheckResponse;
import com.renlevik.android.dataobjects.FeedbackPollRequest;
import com.renlevik.android.dataobjects.FeedbackPollResponse;
import com.renlevik.android.dataobjects.HttpMethod;
import com.renlevik.android.dataobjects.LanguageListResponse;
import com.renlevik.android.dataobjects.ModeStatusResponse;
import com.renlevik.android.dataobjects.SubmitFeedbackRequest;
import com.renlevik.android.dataobjects.SubmitFeedbackResponse;
import com.renlevik.android.utils.SpanTextUtils;

public class ApiEndpoints {

    /* *********************************** GET Endpoints ************************************** */
    public static void fetchBanners(String version, HttpCallback respCb) {
        // The version is appended as-is as a query parameter, and only when non-empty; for
        // example, version 3 gives /v2/banners?version=3.
        String endpoint = "/v2/banners";

        if(SpanTextUtils.isNotEmpty(version)) {
            endpoint += "?version=" + version;
        }

        HttpRequest<BannerListResponse> req = new HttpRequest<BannerListResponse>(BannerListResponse.class, endpoint, HttpMethod.GET, respCb);

        // A fresh task is created on every call because an AsyncTask instance can execute only
        // once.
        new GetRequestTask<BannerListResponse>().execute(req);
    }

    public static void fetchLanguages(String version, HttpCallback respCb) {
        String endpoint = "/v2/languages";

        // Same version handling as fetchBanners, giving for example /v2/languages?version=3.
        if(SpanTextUtils.isNotEmpty(version)) {
            endpoint += "?version=" + version;
        }

        HttpRequest<LanguageListResponse> req = new HttpRequest<LanguageListResponse>(LanguageListResponse.class, endpoint, HttpMethod.GET, respCb);

        new GetRequestTask<LanguageListResponse>().execute(req);
    }

    public static void fetchModeStatus(HttpCallback respCb) {
        String endpoint = "/v2/modeStatus";

        // No version query here, and the constructor without a body leaves the body null.
        HttpRequest<ModeStatusResponse> req = new HttpRequest<ModeStatusResponse>(ModeStatusResponse.class, endpoint, HttpMethod.GET, respCb);

        new GetRequestTask<ModeStatusResponse>().execute(req);
    }


    /* *********************************** POST Endpoints ************************************* */


    public static void postClientVersionCheck(ClientVersionCheckRequest requestBody, HttpCallback respCb) {
        String endpoint = "/v2/clientVersionCheck";

        // This constructor stores requestBody, which sendRequest writes as JSON only because the
        // method is POST and the body is non-null.
        HttpRequest<ClientVersionCheckResponse> req = new HttpRequest<ClientVersionCheckResponse>(requestBody, ClientVersionCheckResponse.class,
                endpoint, HttpMethod.POST, respCb);

        // The task runs the same way as GetRequestTask; the POST behaviour comes from the
        // HttpMethod stored in the request.
        new PostRequestTask<ClientVersionCheckRequest, ClientVersionCheckResponse>().execute(req);
    }

    public static void postFeedback(SubmitFeedbackRequest requestBody, HttpCallback respCb) {
        String endpoint = "/v2/feedback";

        HttpRequest<SubmitFeedbackResponse> req = new HttpRequest<SubmitFeedbackResponse>(requestBody, SubmitFeedbackResponse.class,endpoint, HttpMethod.POST,respCb);

        new PostRequestTask<SubmitFeedbackRequest, SubmitFeedbackResponse>().execute(req);
    }

    public static void postFeedbackPoll(FeedbackPollRequest requestBody, HttpCallback respCb) {
        String endpoint = "/v2/feedbackPoll";

        HttpRequest<FeedbackPollResponse> req = new HttpRequest<FeedbackPollResponse>(requestBody, FeedbackPollResponse.class,endpoint, HttpMethod.POST, respCb);

        new PostRequestTask<FeedbackPollRequest, FeedbackPollResponse>().execute(req);
    }



}
