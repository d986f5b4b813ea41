/*
 * Bridges the app's ASR, translation, text-to-speech, feedback and text-recognition flows to the
 * shared web-socket client and to an HTTP callback. The handle*Request methods wrap a request with
 * this handler as its listener and hand it to the matching service queue. Replies come back
 * through the on* methods, which parse the JSON into a result object and pass it, with a status
 * code, to the listener set through the fluent setters. Text-to-speech audio arrives in chunks
 * that build up in audioBuffer until onTtsEndMessage reads them and onComplete drops the buffer.
 * Each callback logs and returns when its listener is unset.
 */
package app.network;

import android.util.Log;

import com.renlevik.android.networking.image.TextRecognitionListener;
import com.renlevik.android.networking.image.TextRecognitionResponse;

import java.io.ByteArrayOutputStream;
import java.util.Objects;
import java.util.UUID;

import app.service.request.asr.AsrRequest;
import app.service.request.asr.AsrResult;
import app.service.request.asr.AudioRequestFactory;
import app.service.request.feedback.FeedbackListener;
import app.service.request.feedback.FeedbackRequest;
import app.service.request.translate.TranslateRequest;
import app.service.request.translate.TranslateResult;
import app.service.request.translate.TranslateService;
import app.service.request.tts.TtsDispatcher;
import app.service.request.tts.TtsRequest;
import app.service.request.tts.TtsResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRequestHandler implements ApiWebSocketClient.Callback, HttpCallback<TextRecognitionResponse> {

    private AudioRequestFactory.ProgressCallback asrListener;

    private TranslateService.TranslateListener translateListener;
    private TtsDispatcher.TtsCallback ttsListener;

    private FeedbackListener feedbackListener;

    private TextRecognitionListener textDetectionListener;

    /**
     * Tag passed as the last argument of every translation callback. It is null until
     * translateWithTag sets it, and it then stays the same for later translations until it is set
     * again.
     */
    private String txRef;

    /**
     * Collects streamed TTS bytes. onAudioChunk or getAudioBytes creates it when needed, and
     * onComplete resets it to null, so bytes from one stream carry into the next unless onComplete
     * runs in between.
     */
    protected ByteArrayOutputStream audioBuffer;



    public ServiceRequestHandler setAsrListener(AudioRequestFactory.ProgressCallback asrListener) {
        this.asrListener = asrListener;
        return this;
    }

    /**
     * Returns a copy of the bytes gathered so far, or an empty array when nothing has arrived yet;
     * the buffer is created here if needed, so this never reads a null buffer.
     */
    @Override
    public byte[] getAudioBytes() {
        if(audioBuffer==null){
            audioBuffer=new ByteArrayOutputStream();
        }

        return audioBuffer.toByteArray();
    }

    @Override
    public void onTranslationResult(JSONObject response) {
        if(translateListener==null){
            Log.e("ServiceRequestHandler","Received translation result with no listener");
            return;
        }

        // Created before parsing so the error paths can still pass a result, holding whatever
        // fields were set before the failure.
        TranslateResult result=new TranslateResult();

        Log.i("ServiceRequestHandler",response.toString());


        try{
            String inputLanguage=response.getString("inputLanguage");
            String outputLanguage=response.getString("outputLanguage");
            result.setInputLanguage(inputLanguage);
            result.withOutputLanguage(outputLanguage);
            if (response.has("txRefId")){
                result.setReferenceId(response.getString("txRefId"));
            }


            // Codes are 200 with the text when ok is true, 415 when ok is false, and 500 when a
            // required key is missing or has the wrong type. For example, {inputLanguage:"en",
            // outputLanguage:"de", ok:false} gives a result with both languages, no text and code
            // 415.
            boolean ok=response.getBoolean("ok");
            if(ok){
                String translated=response.getString("text");
                Log.i("ServiceRequestHandler","Translation: "+translated);
                result.withText(translated);
                translateListener.onTranslateResult(result,200,txRef);
            }else{

                translateListener.onTranslateResult(result,415,txRef);
            }
        }catch (JSONException e){
            translateListener.onTranslateResult(result, 500,txRef);
        }


    }

    /**
     * Sets this object as the shared client instance's callback, the route by which socket replies
     * reach the on* methods here.
     */
    public void register(){
        ApiWebSocketClient.getInstance().setCallback(this);
    }

    public ServiceRequestHandler setTranslateListener(TranslateService.TranslateListener translateListener) {
        this.translateListener = translateListener;
        return this;
    }

    @Override
    public void onAsrResult(JSONObject response) {
        if(asrListener==null){
            Log.e("ServiceRequestHandler","Received ASR result with no listener");
            return;
        }

        try{
            boolean ok=response.getBoolean("ok");

            if(ok){
                String language=response.getString("language");
                String text=response.getString("text");

                Log.i("ServiceRequestHandler","ASR: "+text);

                AsrResult result=new AsrResult();
                // A random UUID is set first as the request id and is replaced by txRefId when the
                // reply carries one, so every successful result has some id.
                result.withLanguage(language)
                        .withSuccess(true)
                        .withRecognizedText(text)
                        .withRequestId(UUID.randomUUID().toString());
                        

                if (response.has("txRefId")){
                    result.setRequestId(response.getString("txRefId"));
                }
                asrListener.onResult(result,200);
            }else{
                AsrResult result=new AsrResult();
                result.withSuccess(false).withRequestId(UUID.randomUUID().toString());
                // On a failed reply the server's responseCode is used, or 415 when it is absent; a
                // JSON error gives 500. Failed results carry only success=false and a random id.
                int code=response.optInt("responseCode",415);

                asrListener.onResult(result,code);
            }
        }catch (JSONException e){
            AsrResult result=new AsrResult();
            result.withSuccess(false).withRequestId(UUID.randomUUID().toString());
            asrListener.onResult(result,500);
        }



    }

    public ServiceRequestHandler setTtsListener(TtsDispatcher.TtsCallback ttsListener) {
        this.ttsListener=ttsListener;
        return this;

    }

    public ServiceRequestHandler setFeedbackListener( FeedbackListener feedbackListener){
        this.feedbackListener=feedbackListener;
        return this;
    }

    @Override
    public void onTtsEndMessage(JSONObject state) {
        if(ttsListener==null){

            Log.e("ServiceRequestHandler","Received TTS result with no listener");
            return;
        }

        // optString yields an empty string when language is absent, so this path does not throw
        // and reports 200.
        String language=state.optString("language");
        TtsResult result=new TtsResult();
        result.withLanguage(language);
        // Reads everything onAudioChunk has gathered; the buffer is not cleared here, only by
        // onComplete.
        result.withAudio(getAudioBytes());
        ttsListener.onResult(result,200); //success


    }




    public void handleAsrRequest(AsrRequest request){
            AudioRequestFactory.enqueue(buildEnvelope(request));
    }

    public void handleTranslateRequest(TranslateRequest request){
        TranslateService.enqueue(buildEnvelope(request));
    }

    public void translateWithTag(TranslateRequest request, String tag){
        txRef=tag;
        handleTranslateRequest(request);
    }


    public void handleTtsRequest(TtsRequest request){
        TtsDispatcher.enqueue(buildEnvelope(request));
    }







    /**
     * Pairs the request with this handler so the service worker passes this handler on as the
     * listener for the reply.
     */
    private  PendingRequest buildEnvelope(ModeHolder request){
        PendingRequest pending=new PendingRequest();
        pending.withRequest(request)
                .withListener(this);
        return pending;
    }


    @Override
    public void onAudioChunk(byte[] bytes) {             //< On TTS Stream Recieve

        if(audioBuffer==null){
            audioBuffer=new ByteArrayOutputStream();

        }

        Log.d("ServiceRequestHandler","TTS Data Packet: "+bytes.length);
        // Appends the whole chunk. bytes must be non-null, because bytes.length is read in the log
        // line above.
        audioBuffer.write(bytes,0,bytes.length);
    }

    @Override
    public TtsDispatcher.TtsCallback getTtsListener() {
        return ttsListener;
    }

    @Override
    public void onFeedbackRequest(JSONObject request) {
        if(feedbackListener==null){
            Log.e("ServiceRequestHandler", "Received feedback request with no listener");
             return;
        }

        FeedbackRequest feedbackRequest= new FeedbackRequest();
        try {
            // Succeeds only when txRefId is present and feedbackType equals exactly
            // TranscriptionVerification. Otherwise the listener gets an empty request with code
            // 400. A JSONException is only logged, and the listener is not called.
            if ( request.has("txRefId") &&
                    Objects.equals(request.optString("feedbackType"), "TranscriptionVerification") ){

                    feedbackRequest.setFeedbackType( request.optString("feedbackType"));
                    feedbackRequest.setTxRefId(request.getString("txRefId"));

                    Log.d("ServiceRequestHandler", "Feedback requested for txRefId: " + feedbackRequest.getTxRefId());
                    feedbackListener.onFeedbackResult(feedbackRequest, 200);

            } else {
                Log.d("ServiceRequestHandler", "Feedback request failed");
                feedbackListener.onFeedbackResult(feedbackRequest, 400);
            }


        }
        catch (JSONException e)
        {
            Log.e("ServiceRequestHandler",e.toString());
        }



    }


    @Override
    public void onComplete() {
        // Drops the gathered audio so the next stream starts from an empty buffer.
        audioBuffer=null;
    }


    @Override
    public void onResponse(HttpResponse<TextRecognitionResponse> response){
        if( textDetectionListener == null){
            Log.e("ServiceRequestHandler", "Received text detection response with no listener");
            return;
        }

        TextRecognitionResponse resultObject = null;
        boolean isError = true;
        // Code 200 only when the HTTP call is ok and the parsed object reports no error. A failed
        // call gives 400 with a null object.
        if(response.isOk()){
            resultObject = response.getRepsonseObject();
            isError = resultObject.isError();
        }

        textDetectionListener.onResponse(resultObject, !isError ? 200 : 400);
    }


}
