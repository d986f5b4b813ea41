/*
 * Sends translation, speech and speech-recognition commands to a streaming service over one shared
 * WebSocket, and routes the binary replies back to the callback that sent each command. Each
 * public send method records its request in per-callback maps, builds a JSON command and passes it
 * to sendCommand. sendCommand registers a fresh messageId, opens the socket if needed, and writes
 * a START marker, header lines, a boundary-wrapped payload and an END marker as fragments of one
 * binary message. Replies arrive in onBinaryMessage, are parsed by processMessage into a JSON
 * object carrying the messageId, and are dispatched by messageType to helpers that look the
 * callback up in callbacksById. A command's entries are dropped at its last reply: either ttsEnd,
 * or a translation result that no speech will follow.
 */
package app.network;

import android.os.Build;
import android.util.Log;

import app.compression.CompressionException;
import app.compression.CompressionType;
import app.compression.CompressionUtil;
import app.metrics.MetricsLogger;
import app.service.request.asr.AsrRequest;
import app.service.request.translate.TranslateRequest;
import app.service.request.tts.TtsDispatcher;
import app.service.request.tts.TtsRequest;
import app.service.request.tts.TtsResult;

import com.neovisionaries.ws.client.HostnameUnverifiedException;
import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import com.renlevik.android.dataobjects.AudioReference;
import com.renlevik.android.dataobjects.TranslationMessage;
import com.renlevik.android.sayhitranslate.CriticalDataDecoder;
import com.renlevik.android.sayhitranslate.SayHiPreferences;
import com.renlevik.android.utils.AppConfig;
import com.renlevik.android.utils.SpanTextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. Sending methods are synchronized on the instance so their frames never
 * interleave, and replies are handled on the socket library's listener callbacks.
 */
public class ApiWebSocketClient {

	/**
	 * Receiver for the replies to one command, looked up by messageId. getAudioBytes is read at
	 * ttsEnd so the audio received so far can be cached. getTtsListener is used only when cached
	 * audio is replayed without contacting the service.
	 */
	public interface Callback {
		TtsDispatcher.TtsCallback getTtsListener();

		void onFeedbackRequest(JSONObject commandJson);

		void onAudioChunk(byte[] audioBytes);

		void onTtsEndMessage(JSONObject commandJson);

		byte[] getAudioBytes();

		void onComplete();

		void onTranslationResult(JSONObject commandJson);

		void onAsrResult(JSONObject commandJson);
	}

	/**
	 * Part means a boundary line was read and a part follows it; EOM means the "====END" line was
	 * read.
	 */
	public enum BoundaryResult {Part, EOM}

	/**
	 * Created lazily by getInstance under the class lock. Its boundary strings stay fixed for the
	 * life of the process.
	 */
	private static ApiWebSocketClient instance;

	/**
	 * Set through setCallback and used only for feedbackRequest messages, which are not routed by
	 * messageId.
	 */
	private Callback callback;

	/**
	 * Holds one entry per sent command, keyed by the UUID that sendCommand returns, until the
	 * command's last reply. Every incoming message is routed through this map.
	 */
	private Map<String, Callback> callbacksById = Collections.synchronizedMap(new HashMap<String, Callback>());
	/**
	 * These maps and inputAudioFlags are keyed by callback. A callback reused before its earlier
	 * request ends replaces that request's entry. All are written by the sending threads and read
	 * by the socket's thread, so they are synchronized.
	 */
	private Map<Callback, TtsRequest> speechRequests = Collections.synchronizedMap(new HashMap<Callback, TtsRequest>());
	private Map<Callback, TranslateRequest> textRequests = Collections.synchronizedMap(new HashMap<Callback, TranslateRequest>());
	private Map<Callback, AsrRequest> audioRequests = Collections.synchronizedMap(new HashMap<Callback, AsrRequest>());
	private Map<Callback, Boolean> inputAudioFlags = Collections.synchronizedMap(new HashMap<Callback, Boolean>());

	/**
	 * Null before the first connect, and set back to null when opening fails. connect replaces it
	 * whenever it is not open, so a dropped connection is reopened on the next send.
	 */
	private WebSocket socket;

	private String boundary;
	private String endBoundary;

	private ApiWebSocketClient() {
		String uuid = UUID.randomUUID().toString();
		// Dashes are stripped from the UUID, so the delimiter is six dashes followed by 32 hex
		// digits. boundary adds CRLF to that, and endBoundary adds "--" and CRLF. The receiver
		// compares lines with the CRLF already stripped.
		String delimiter = "------" + uuid.replaceAll("-", "");
		boundary = delimiter + "\r\n";
		endBoundary = delimiter + "--" + "\r\n";
	}

	/**
	 * Synchronized on the class, so two threads calling it at the same time cannot create two
	 * instances with different boundaries.
	 */
	public synchronized static ApiWebSocketClient getInstance() {
		if (instance == null) {
			instance = new ApiWebSocketClient();
		}

		return instance;
	}

	/**
	 * Returns at once if the current socket is open. Otherwise it builds a new socket for the
	 * configured URL, attaches the reply listener and connects, which blocks until the handshake
	 * completes. Any failure is rethrown as a RuntimeException, so the caller stops before writing
	 * any frame.
	 */
	private void connect() {
		if (socket != null && socket.isOpen()) {
			return;
		}

		try {
			socket = new WebSocketFactory().createSocket(AppConfig.getValue("sayhi_streaming_url"));

			socket.addListener(new WebSocketAdapter() {
				@Override
				public void onStateChanged(WebSocket webSocket, WebSocketState newState) throws Exception {
					Log.d("WebSocketClient", "State");
				}

				@Override
				public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
					Log.d("WebSocketClient", "Connected to server!");
				}

				@Override
				public void onTextMessage(WebSocket webSocket, String text) throws Exception {

				}

				// Returns the TranslationMessage only when exactly one of the three request maps
				// holds an entry for the callback; with none or several it returns null. All three
				// entries are removed in every case, so this can be used only once per command.
				private TranslationMessage takeMessage(JSONObject json) throws JSONException {
					Callback cb = findCallback(json.getString("messageId"));
					TranslationMessage message = null;

					if (cb != null) {
						TtsRequest request = speechRequests.get(cb);
						TranslateRequest translate = textRequests.get(cb);
						AsrRequest audio = audioRequests.get(cb);

						if ((request != null) && (translate == null) && (audio == null)) {
							message = request.getTranslation();
						} else if ((request == null) && (translate != null) && (audio == null)) {
							message = translate.getTranslation();
						} else if ((request == null) && (translate == null) && (audio != null)) {
							message = audio.getTranslation();
						}

						speechRequests.remove(cb);
						textRequests.remove(cb);
						audioRequests.remove(cb);
					}

					return message;
				}

				// Defaults to false when the callback or its flag is missing. It is called before
				// the callbacksById entry is removed at the end of the ttsEnd branch, because
				// findCallback needs that entry.
				private boolean isInputAudio(JSONObject json) throws JSONException {
					Callback cb = findCallback(json.getString("messageId"));
					boolean inputAudio = false;

					if ((cb != null) && (inputAudioFlags.containsKey(cb))) {
						inputAudio = inputAudioFlags.get(cb);
					}

					return inputAudio;
				}

				@Override
				public void onBinaryMessage(WebSocket webSocket, byte[] data) throws Exception {
					try {
						ByteArrayInputStream in = new ByteArrayInputStream(data);
						JSONObject json = ApiWebSocketClient.this.processMessage(in, webSocket);
						String messageType = json.getString("messageType");

						if (messageType.equalsIgnoreCase("asrResult")) {
							Log.d("WebSocketClient", "Got ASR Result: " + json.toString());
							ApiWebSocketClient.this.dispatchAsrResult(json);
						} else if (messageType.equalsIgnoreCase("ttsStart")) {
							Log.d("WebSocketClient", "Got TTS Start: " + json.toString());
						} else if (messageType.equalsIgnoreCase("translationResult")) {
							Log.d("WebSocketClient", "Got Translation result: " + json.optString("text"));
							ApiWebSocketClient.this.onTranslationResult(json);
						} else if (messageType.equalsIgnoreCase("ttsEnd")) {
							Log.d("WebSocketClient", "Got TTS End: " + json.toString());
							// Order matters here. The callback hears ttsEnd first, then the stored
							// request and audio are collected and cached, then onComplete runs,
							// and only then is the id removed. Every one of these steps resolves
							// the callback through callbacksById.
							ApiWebSocketClient.this.onTtsEnd(json);

							TranslationMessage message = takeMessage(json);
							boolean inputAudio = isInputAudio(json);
							byte[] audio = ApiWebSocketClient.this.getAudioBytes(json);

							if ((message != null) && (message.getCallback() != null) && (audio != null)) {
								// The upper limit is 30 × 1024 × 1024 = 31,457,280 bytes. Empty
								// audio and anything larger are played but not cached.
								if ((audio.length == 0) || (audio.length > 1024 * 1024 * 30)) {
									Log.d("WebSocketClient", "Audio file size invalid for caching (0 or over 30 Mb) - will not store");
								} else {
									if (inputAudio) {
										message.setInputAudio(audio);
										Log.d("WebSocketClient", "### input audio length: " + message.getInputAudio().length);
									} else {
										message.setOutputAudio(audio);
										Log.d("WebSocketClient", "### output audio length: " + message.getOutputAudio().length);
									}

									// The cache key is the pair of the flag and the message, the
									// same pair synthesizeSpeech builds as an AudioReference when
									// it checks for a hit.
									message.getCallback().addToCache(inputAudio, message);
								}
							}

							ApiWebSocketClient.this.notifyTtsComplete(json);
							// ttsEnd is the last reply of a command.
							inputAudioFlags.remove(callbacksById.remove(json.getString("messageId")));
						} else if (messageType.equalsIgnoreCase("audioData")) {
							// This object was built by processMessage, which stored the raw byte
							// array under "data", so the cast gets that same array back.
							byte[] audioBytes = (byte[]) json.get("data");
							Log.d("WebSocketClient", "Got TTS Data Block: " + audioBytes.length);
							ApiWebSocketClient.this.onAudioData(audioBytes, json.getString("messageId"));
						} else if (messageType.equalsIgnoreCase("eventsResults")) {
							JSONArray events = json.getJSONArray("events");
							ApiWebSocketClient.this.processEvents(events);
						} else if (messageType.equalsIgnoreCase("feedbackRequest")) {
							Log.d("WebSocketClient", "Got Feedback Request: " + json.toString());
							ApiWebSocketClient.this.dispatchFeedbackRequest(json);
						}

						// Used only for metrics. audioData objects are built locally in
						// processMessage and never carry a txRefId, so audioData must stay on the
						// exempt list.
						String txRefId = json.optString("txRefId");
						if (txRefId == null || txRefId.length() == 0) {
							if ((!messageType.equalsIgnoreCase("audioData")) &&
								(!messageType.equalsIgnoreCase("ttsStart")) &&
								(!messageType.equalsIgnoreCase("ttsEnd")) &&
								(!messageType.equalsIgnoreCase("error")) &&
								(!messageType.equalsIgnoreCase("eventsResults")) &&
								(!messageType.equalsIgnoreCase("beginTransaction"))) {
								Log.e("WebSocketClient", String.format("Transaction missing txRefID (%s)", messageType));
								Map<String, String> attributes = new HashMap<>();
								attributes.put("messageType", messageType);
								MetricsLogger.logEventWithAttributes("APIWebSocketServiceClient.MissingTxRefId", attributes);
							}
						}
					} catch (Exception e) {
						Log.e("WebSocketClient", "Exception processing websocket message", e);
					}
				}

				@Override
				public void onDisconnected(WebSocket webSocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
					Log.d("WebSocketClient", "Session closed. By server=" + closedByServer);
					Log.e("WebSocketClient", serverCloseFrame.getCloseReason());
				}

				@Override
				public void onError(WebSocket webSocket, WebSocketException e) throws Exception {
					Log.e("WebSocketClient", "Got an error on the connection: " + e, e);
				}
			});
			// Blocks until the opening handshake finishes; the listener above is already attached,
			// so no early reply is missed.
			socket.connect();
		} catch (OpeningHandshakeException ee) {
			Log.e("WebSocketClient", ee.toString(), ee);
			socket = null;
			throw new RuntimeException("Error opening websocket connection", ee);
		} catch (HostnameUnverifiedException ee) {
			Log.e("WebSocketClient", ee.toString(), ee);
			socket = null;
			throw new RuntimeException("Error opening websocket connection", ee);
		} catch (WebSocketException ee) {
			Log.e("WebSocketClient", ee.toString(), ee);
			socket = null;
			throw new RuntimeException("Error opening websocket connection", ee);
		} catch (Exception e) {
			// Like the three branches above, this one clears socket and rethrows, so nothing is
			// sent on a socket that did not open.
			socket = null;
			Log.e("WebSocketClient", "Exception creating websocket connection", e);

			throw new RuntimeException("Error creating websocket connection", e);
		}
	}

	private void notifyTtsComplete(JSONObject json) throws JSONException {
		Callback cb = findCallback(json.getString("messageId"));

		if (cb != null) {
			cb.onComplete();
		}
	}

	/**
	 * Chunks are forwarded in the order their messages arrive. The callback is expected to keep
	 * them, since getAudioBytes asks it for the full audio at ttsEnd.
	 */
	private void onAudioData(byte[] data, String messageId) {
		Callback cb = findCallback(messageId);

		if (cb != null) {
			cb.onAudioChunk(data);
		}
	}

	/**
	 * The callback sees the result before any entries are removed. Example: a text request sent
	 * with InputMode.VOICE and "ok" true keeps its entries until ttsEnd. The same request in text
	 * mode, or any reply with "ok" false, ends the command here.
	 */
	private void onTranslationResult(JSONObject commandJson) throws JSONException {
		Callback cb = findCallback(commandJson.getString("messageId"));

		if (cb != null) {
			cb.onTranslationResult(commandJson);

			// Speech follows only a translation that succeeded for a command that asked for it (voice
			// output for text, output audio settings for audio); otherwise this is the last reply.
			TranslateRequest text = textRequests.get(cb);
			AsrRequest audio = audioRequests.get(cb);
			if (!commandJson.optBoolean("ok") || ((text == null || text.getMessageType() != InputMode.VOICE)
				&& (audio == null || !SayHiPreferences.isAutomaticTtsPlayback()))) {
				textRequests.remove(cb);
				audioRequests.remove(cb);
				inputAudioFlags.remove(cb);
				callbacksById.remove(commandJson.getString("messageId"));
			}
		}
	}

	private void onTtsEnd(JSONObject commandJson) throws JSONException {
		Callback cb = findCallback(commandJson.getString("messageId"));

		if (cb != null) {
			cb.onTtsEndMessage(commandJson);
		}
	}

	private void dispatchAsrResult(JSONObject json) throws JSONException {
		Callback cb = findCallback(json.getString("messageId"));

		if (cb != null) {
			cb.onAsrResult(json);
		}
	}

	/**
	 * Goes to the single shared callback, not to one found by messageId.
	 */
	private void dispatchFeedbackRequest(JSONObject json) {
		if (getCallback() != null) {
			getCallback().onFeedbackRequest(json);
		}
	}

	public Callback getCallback() {
		return callback;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Returns null for an id that was never registered or whose command has ended. Every dispatch
	 * helper then skips the reply, so late replies are dropped and only logged.
	 */
	private Callback findCallback(String messageId) {
		Callback cb = callbacksById.get(messageId);

		if (cb == null) {
			Log.e("WebSocketClient", "Error retrieving callback for message id: " + messageId);
		}

		return cb;
	}

	/**
	 * Adds inputMethod only when it is non-empty. The map comes fresh from buildClientInfo, so
	 * adding keys does not affect other callers.
	 */
	public static Map<String, Object> buildMetaData(String inputMethod) {
		Map<String, Object> metaData = buildClientInfo();
		if (SpanTextUtils.isNotEmpty(inputMethod)) {
			metaData.put("inputMethod", inputMethod);
		}

		return metaData;
	}

	/**
	 * The flag is stored as false so that audio arriving at this command's ttsEnd is cached as
	 * output audio. Returns the messageId that replies will carry.
	 */
	public String translateText(TranslateRequest request, Callback callback) throws Exception {
		textRequests.put(callback, request);
		inputAudioFlags.put(callback, Boolean.FALSE);

		// trigger metrics
		Map<String, String> attributes = new HashMap<>();
		attributes.put("inputLanguage", request.getSourceLanguage());
		attributes.put("outputLanguage", request.getTargetLanguage());
		MetricsLogger.logEventWithAttributes("Service.translateText", attributes);

		JSONObject json = new JSONObject();
		json.put("commandType", "translation");
		json.put("inputTypeFormat", "text");
		// Asking for voice output also makes onTranslationResult keep the command registered until
		// ttsEnd.
		if (request.getMessageType() == InputMode.VOICE) {
			json.put("outputTypeFormat", "voice");
		} else {
			json.put("outputTypeFormat", "text");
		}

		JSONObject inputs = new JSONObject();
		inputs.put("language", request.getSourceLanguage());
		inputs.put("text", request.getText());
		json.put("inputTypeData", inputs);

		JSONObject outputs = new JSONObject();
		outputs.put("language", request.getTargetLanguage());
		outputs.put("codec", "mp3");
		outputs.put("sampleRate", 48000);

		// Gender and speed preferences are keyed by getTargetLanguage(), the same value sent as the
		// output language. They are copied onto the translation so synthesizeSpeech can later
		// decide whether cached audio still matches.
		boolean femaleVoice = SayHiPreferences.isUseFemaleVoice(request.getTargetLanguage());
		if (femaleVoice) {
			outputs.put("gender", "female");
		} else {
			outputs.put("gender", "male");
		}

		if (request.getTranslation() != null) {
			request.getTranslation().setOutputFemaleVoice(femaleVoice);
		}

		float voiceSpeed = SayHiPreferences.getVoiceSpeed(request.getTargetLanguage(), femaleVoice);
		// A speed of zero or below leaves playbackRate out of the command, and the translation
		// keeps whatever speed it already had.
		if (voiceSpeed > 0) {
			outputs.put("playbackRate", (double) voiceSpeed);

			if (request.getTranslation() != null) {
				request.getTranslation().setOutputVoiceSpeed((double) voiceSpeed);
			}
		}

		json.put("outputTypeData", outputs);

		JSONObject meta = new JSONObject(buildMetaData("text"));

		// Sent only when the request carries a reference id, linking this translation to an
		// earlier transaction.
		if (SpanTextUtils.isNotEmpty(request.getReferenceId())) {
			meta.put("updatedFromTransactionRefId", request.getReferenceId());
		}

		json.put("metaData", meta);

		return sendCommand(json, callback);
	}

	/**
	 * Joins lines with no separator until a line equals boundary + "--", ignoring case. The joined
	 * text must parse as one JSON object. End of data before that line throws.
	 */
	private JSONObject readJsonSection(String boundary, InputStream is) throws IOException,
		JSONException {
		String commandMessage = "";
		StringBuffer buffer = new StringBuffer();

		while (true) {
			String line = readLine(is);

			// readLine returns an empty string only at end of data. A blank line comes back as
			// "\r\n", is appended, and is treated as whitespace by the JSON parser.
			if (line.length() == 0) {
				throw new IOException("End of message before the end of the part");
			} else if (line.equalsIgnoreCase(boundary + "--")) {
				Log.d("WebSocketClient", "End of section");
				break;
			} else {
				buffer.append(line);
			}
		}

		commandMessage = buffer.toString();

		return new JSONObject(commandMessage);
	}

	/**
	 * Reads one byte at a time and returns the line without its CRLF. Traces: bytes "ab\r\ncd"
	 * give "ab", then "cd" at end of data. "a\rb\r\n" gives "a\rb". A bare "\n" is kept as data. A
	 * "\r" still pending at end of data is dropped.
	 */
	private String readLine(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean rBreak = false;
		boolean eof = false;
		byte[] oneByte = new byte[1];

		while (true) {
			if (is.read(oneByte) == -1) {
				eof = true;
				break;
			}

			if (oneByte[0] == '\r') {
				rBreak = true;
			} else if (oneByte[0] == '\n') {
				if (rBreak) {
					// end of line
					break;
				}
			} else { // A \r not followed by \n is kept as data.
				if (rBreak) {
					baos.write('\r');
				}
				rBreak = false;
			}

			// While a \r is pending, nothing is written to baos
			if (!rBreak) {
				baos.write(oneByte[0]);
			}
		}

		byte[] bytes = baos.toByteArray();

		// An empty line terminated by \r\n is returned as "\r\n"
		if ((bytes.length == 0) && (rBreak) && (!eof)) {
			return "\r\n";
		}

		// Bytes are decoded with the platform's default charset.
		return new String(bytes);
	}

	/**
	 * inputAudio selects the input audio, matching the flag used when the audio was stored. The
	 * player gets status 200, as it would for a server result.
	 */
	private void playCachedAudio(TtsRequest request, TranslationMessage message, Callback
		callback) {

		String language = request.getLanguage();
		TtsResult result = new TtsResult();
		result.withLanguage(language);

		if (request.inputAudio) {
			result.withAudio(message.getInputAudio());
		} else {
			result.withAudio(message.getOutputAudio());
		}
		Log.d("WebSocketClient", "### Audio playing from cache");
		callback.getTtsListener().onResult(result, 200);
	}

	/**
	 * Cached audio is replayed when its reference is registered, the audio is non-empty, its speed
	 * equals the requested speed exactly, and its gender matches isFemaleVoice(). Otherwise the stored
	 * gender and speed are updated and the service is asked.
	 */
	public String synthesizeSpeech(TtsRequest request, Callback callback) throws Exception {
		// Both entries are made before the cache check, so after a cache hit they remain until
		// this callback's next request replaces them.
		speechRequests.put(callback, request);
		inputAudioFlags.put(callback, request.inputAudio);

		// trigger metrics
		Map<String, String> attributes = new HashMap<>();
		attributes.put("language", request.getLanguage());

		TranslationMessage message = request.getTranslation();

		boolean inputAudio = request.inputAudio;

		if (inputAudio == true) {
			MetricsLogger.logEventWithAttributes("APIWebSocketServiceClient Input Audio Requested", attributes);
		} else {
			MetricsLogger.logEventWithAttributes("APIWebSocketServiceClient Output Audio Requested", attributes);
		}

		// If the cached audio has the requested speed and voice, play it instead of calling the service
		byte[] audio = null;
		// This default is used only when no cache entry exists; a cache entry overwrites it before
		// the comparison.
		double speed = 1.0f;

		if ((message != null) && (message.getCallback() != null)) {
			if (message.getCallback().getAudioCache().contains(new AudioReference(inputAudio, message))) {
				boolean needToTransfer = false;
				if (inputAudio) {
					audio = message.getInputAudio();
					speed = message.getInputVoiceSpeed();
					// A gender mismatch means the cached audio was made with the other voice, so
					// it cannot be reused.
					needToTransfer = (message.isLastInputFemaleVoice() != request.isFemaleVoice());
				} else {
					audio = message.getOutputAudio();
					speed = message.getOutputVoiceSpeed();
					needToTransfer = (message.isOutputFemaleVoice() != request.isFemaleVoice());
				}

				// Example: a stored speed of 1.0 with a requested 1.0 replays the audio, while 1.2
				// against 1.25 falls through to the service.
				if ((audio != null) && (audio.length > 0) && (speed == request.getSpeed()) && (!needToTransfer)) {
					// Great - we have the audio we need!
					playCachedAudio(request, message, callback);

					message.getCallback().touchCacheEntry(new AudioReference(inputAudio, message));

					MetricsLogger.logEventWithAttributes("APIWebSocketServiceClient.Cache Hit", attributes);

					// No command is sent on a cache hit. This id is never put in callbacksById, so
					// nothing is routed to it.
					return UUID.randomUUID().toString();
				} else {
					// On a miss the stored gender and speed are brought in line with the request,
					// and stale audio is dropped from the cache so this request's ttsEnd can store
					// the new audio.
					if (needToTransfer) {
						if (inputAudio) {
							message.setLastInputFemaleVoice(request.isFemaleVoice());
						} else {
							message.setOutputFemaleVoice(request.isFemaleVoice());
						}
					}

					if (speed != request.getSpeed()) {
						if (inputAudio) {
							message.setInputVoiceSpeed(request.getSpeed());
						} else {
							message.setOutputVoiceSpeed(request.getSpeed());
						}
					}

					if ((audio != null) && (audio.length > 0)) {
						message.getCallback().deleteFromCache(new AudioReference(inputAudio, message));
					}
				}
			}
		}

		// Also logged when no cache entry existed at all.
		MetricsLogger.logEventWithAttributes("APIWebSocketServiceClient.Cache Missed", attributes);

		// trigger metrics
		MetricsLogger.logEventWithAttributes("Service.playTTS", attributes);

		JSONObject json = new JSONObject();
		json.put("commandType", "tts");
		json.put("inputTypeFormat", "text");
		json.put("outputTypeFormat", "voice");

		JSONObject inputs = new JSONObject();
		inputs.put("text", request.getText());
		// Current time in milliseconds, sent as a string.
		inputs.put("ttsTimestamp", String.valueOf(System.currentTimeMillis()));
		json.put("inputTypeData", inputs);

		JSONObject outputs = new JSONObject();
		outputs.put("language", request.getLanguage());
		outputs.put("codec", "mp3");
		outputs.put("sampleRate", 48000);

		if (request.getSpeed() > 0) {
			outputs.put("playbackRate", request.getSpeed());
		}

		// gender is added after outputs is attached; it still goes out because outputs is the same
		// object, and the JSON text is produced only later in sendCommand.
		json.put("outputTypeData", outputs);

		// isFemaleVoice() requests the female voice. The same flag is stored below for the next
		// cache check.
		if (request.isFemaleVoice()) {
			outputs.put("gender", "female");
		} else {
			outputs.put("gender", "male");
		}

		// These values are what the next cache check compares against, so they must match what
		// this command asked for.
		if ((message != null) && (request.inputAudio)) {
			message.setLastInputFemaleVoice(request.isFemaleVoice());
			message.setInputVoiceSpeed(request.getSpeed());
		} else if (message != null) {
			message.setOutputFemaleVoice(request.isFemaleVoice());
			message.setOutputVoiceSpeed(request.getSpeed());
		}

		// TTS commands send plain client info with no inputMethod.
		Map<String, Object> meta = buildClientInfo();
		json.put("metaData", new JSONObject(meta));

		return sendCommand(json, callback);
	}

	/**
	 * The returned messageId is the one the caller must pass to sendAudioPacket for each chunk and
	 * to endAudioStream at the end.
	 */
	public String translateAudio(AsrRequest request, Callback callback) throws Exception {
		audioRequests.put(callback, request);
		inputAudioFlags.put(callback, Boolean.FALSE);

		// trigger metrics
		Map<String, String> attributes = new HashMap<>();
		attributes.put("inputLanguage", request.getLanguage());
		attributes.put("outputLanguage", request.getTargetLanguage());
		MetricsLogger.logEventWithAttributes("Service.translateAudio", attributes);

		JSONObject json = new JSONObject();
		json.put("commandType", "translation");
		json.put("inputTypeFormat", "voice");
		if (request.getMessageType() == InputMode.VOICE) {
			json.put("outputTypeFormat", "voice");
		} else {
			json.put("outputTypeFormat", "text");
		}

		JSONObject inputs = new JSONObject();
		inputs.put("language", request.getLanguage());
		// Declares the input as PCM at 16,000 Hz with 16-bit samples; the packets sent later are
		// announced under this format.
		inputs.put("codec", "pcm");
		inputs.put("sampleRate",16000);
		inputs.put("bitDepth", 16);

		// isConversation() sets useLID and, when true, also adds gender and playbackRate to the
		// input.
		inputs.put("useLID", request.isConversation());
		inputs.put("sourceFeature", request.getTalkMode());

		if (request.isConversation() == true) {
			boolean female = SayHiPreferences.isUseFemaleVoice(request.getLanguage());
			if (female) {
				inputs.put("gender", "female");
			} else {
				inputs.put("gender", "male");
			}

			float voiceSpeed = SayHiPreferences.getVoiceSpeed(request.getLanguage(), female);
			if (voiceSpeed > 0) {
				inputs.put("playbackRate", voiceSpeed);
			}
		}

		json.put("inputTypeData", inputs);

		JSONObject outputs = new JSONObject();
		outputs.put("language", request.getTargetLanguage());

		// Voice output settings are sent only with automatic playback. onTranslationResult reads
		// the same preference to decide whether to wait for ttsEnd.
		if (SayHiPreferences.isAutomaticTtsPlayback()) {
			outputs.put("codec", "mp3");
			outputs.put("sampleRate", 48000);

			boolean femaleVoice = SayHiPreferences.isUseFemaleVoice(request.getTargetLanguage());
			if (femaleVoice) {
				outputs.put("gender", "female");
			} else {
				outputs.put("gender", "male");
			}

			if (request.getTranslation() != null) {
				request.getTranslation().setOutputFemaleVoice(femaleVoice);
			}

			float voiceSpeed = SayHiPreferences.getVoiceSpeed(request.getTargetLanguage(), femaleVoice);
			if (voiceSpeed > 0) {
				outputs.put("playbackRate", (double) voiceSpeed);

				if (request.getTranslation() != null) {
					request.getTranslation().setOutputVoiceSpeed((double) voiceSpeed);
				}
			}
		}

		json.put("outputTypeData", outputs);

		JSONObject metaData = new JSONObject(buildMetaData("voice"));

		json.put("metaData", metaData);

		return sendCommand(json, callback);
	}

	/**
	 * Builds a new map on every call. The device id is sent under both deviceId and userId, and
	 * each optional value is added only when non-empty.
	 */
	public static Map<String, Object> buildClientInfo() {
		Map<String, Object> metaData = new HashMap<String, Object>();
		metaData.put("clientName", HttpConfig.appName);
		metaData.put("clientOS", HttpConfig.platform);
		metaData.put("audioSource", "mic");

		// add in device id
		if (SpanTextUtils.isNotEmpty(HttpConfig.deviceId)) {
			metaData.put("deviceId", HttpConfig.deviceId);
			metaData.put("userId", HttpConfig.deviceId);
		}

		if (SpanTextUtils.isNotEmpty(HttpConfig.appVersion)) {
			metaData.put("clientReportedIPAddress", HttpConfig.appVersion);
		}

		if (SpanTextUtils.isNotEmpty(SayHiPreferences.getNativeLanguage())) {
			metaData.put("userSelectedNativeLanguage", SayHiPreferences.getNativeLanguage());
		}

		String deviceLanguage = Locale.getDefault().getLanguage();
		if (SpanTextUtils.isNotEmpty(deviceLanguage)) {
			metaData.put("deviceLanguage", deviceLanguage);
		}

		try {
			// getISO3Language and getISO3Country throw MissingResourceException for locales
			// without a three-letter code; the catch leaves the key out.
			String deviceLanguageISO3 = Locale.getDefault().getISO3Language();
			if (SpanTextUtils.isNotEmpty(deviceLanguageISO3)) {
				metaData.put("deviceISO3Language", deviceLanguageISO3);
			}
		} catch (Exception e) {
			Log.i("WebSocketClient", "Can not determine device ISO 3 language code");
		}

		try {
			String deviceCountryISO3 = Locale.getDefault().getISO3Country();
			if (SpanTextUtils.isNotEmpty(deviceCountryISO3)) {
				metaData.put("deviceISO3Country", deviceCountryISO3);
			}
		} catch (Exception e) {
			Log.i("WebSocketClient", "Can not determine device ISO 3 country code");
		}

		String deviceLanguageDisplay = Locale.getDefault().getDisplayLanguage();
		if (SpanTextUtils.isNotEmpty(deviceLanguageDisplay)) {
			metaData.put("deviceLanguageDisplay", deviceLanguageDisplay);
		}

		// Locale.toLanguageTag exists only from API 21, so older devices omit the tag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			String languageTag = Locale.getDefault().toLanguageTag();
			if (SpanTextUtils.isNotEmpty(languageTag)) {
				metaData.put("deviceLanguageTag", languageTag);
			}
		}

		Map<String, Object> privacy = new HashMap<String, Object>();
		privacy.put("optedOutOfHumanAnnotation", !SayHiPreferences.isDataCollectionEnabled());
		privacy.put("termsAndConditionsAccepted", SayHiPreferences.isConditionsAccepted());

		metaData.put("privacy", privacy);
		return metaData;
	}

	/**
	 * Each event becomes one metric named by its "name", with the string form of each property as
	 * an attribute. A malformed event is logged and skipped, and the rest are still processed.
	 */
	private void processEvents(JSONArray events) {
		for (int ii = 0; ii < events.length(); ++ii) {
			try {
				JSONObject event = events.getJSONObject(ii);
				String eventName = event.getString("name");

				Map<String, String> attributes = new HashMap<>();
				if (event.has("properties")) {
					JSONObject props = event.getJSONObject("properties");
					Iterator<String> iter = props.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						attributes.put(key, props.getString(key));
					}
				}
				MetricsLogger.logEventWithAttributes(eventName, attributes);

			} catch (JSONException e) {
				Log.e("WebSocketClient", "Failed to process event at position " + ii, e);
			}
		}
	}

	/**
	 * Returns the audio the callback has gathered, or null when the id is no longer registered.
	 */
	private byte[] getAudioBytes(JSONObject commandJson) throws JSONException {
		byte[] ret = null;
		Callback cb = findCallback(commandJson.getString("messageId"));

		if (cb != null) {
			ret = cb.getAudioBytes();
		}

		return ret;
	}

	/**
	 * Synchronized, as sendAudioPacket and endAudioStream are, so the frames of two messages cannot
	 * interleave. The callback is registered before connecting so a reply can be routed as soon as
	 * it arrives. The frame order is START and headers, then boundary, JSON and endBoundary, then
	 * "====END" as the final frame.
	 */
	private synchronized String sendCommand(JSONObject commandJson, Callback callback) throws
		Exception {
		String messageId = UUID.randomUUID().toString();
		callbacksById.put(messageId, callback);

		connect();

		sendHeaders(messageId, "beginCommand", "json");

		StringBuffer b = new StringBuffer();
		b.append(boundary);
		// The JSON is followed by CRLF so the receiver's line reader ends the JSON line before the
		// closing boundary line.
		b.append(commandJson.toString() + "\r\n");
		b.append(endBoundary);
		// The command goes out as a non-final fragment; the END marker is sent as the final one.
		socket.sendContinuation(ByteBuffer.wrap(b.toString().getBytes()).array(), false);
		socket.sendContinuation(ByteBuffer.wrap("====END\r\n".getBytes()).array(), true);

		return messageId;
	}

	/**
	 * Each packet is its own START…END binary message carrying the translateAudio messageId.
	 * Example: a 3200-byte chunk is sent with the header "dataSize: 3200", followed by boundary,
	 * the raw bytes, endBoundary and the END marker.
	 */
	public synchronized void sendAudioPacket(byte[] audioData, String messageId) throws IOException,
		JSONException {
		connect();

		CompressionType compressionType = CompressionType.Java;
		try {
			CompressionUtil.compress(audioData, compressionType);
		} catch (CompressionException ce) {
			Log.e("WebSocketClient", "Compression Exception.", ce);
			compressionType = CompressionType.None;
		}
		// The audio is sent uncompressed
		compressionType = CompressionType.None;

		sendPartHeaders(messageId, "audioData", "binary", audioData.length, compressionType);

		StringBuffer b = new StringBuffer();
		b.append(boundary);
		socket.sendContinuation(b.toString().getBytes(), false);

		// wrap(...).array() hands back the same backing array, so the whole audioData is sent as
		// given.
		ByteBuffer buffer = ByteBuffer.wrap(audioData, 0, audioData.length);
		socket.sendContinuation(buffer.array(), false);

		b = new StringBuffer();
		b.append(endBoundary);

		// We're ending the transaction here...
		b.append("====END\r\n");
		socket.sendContinuation(b.toString().getBytes(), true);
		Log.d("WebSocketClient", "Send Audio Packet: " + audioData.length);
	}

	public synchronized void endAudioStream(String messageId, boolean clientReqInvalid) throws IOException,
		JSONException {

		// The failure is reported locally, not by the service. Removing the id drops any later
		// reply for it, yet the endAudioData message below is still sent so the service can close
		// the stream.
		if (clientReqInvalid == true) {
			// The request is invalid: report a failed result to its callback, if it is still registered.
			Callback cb = findCallback(messageId);
			JSONObject resolverMessage = new JSONObject();
			resolverMessage.put("ok", false);
			resolverMessage.put("responseCode", 1623);

			if (cb != null) {
				cb.onAsrResult(resolverMessage);

				// This message transaction is over.
				callbacksById.remove(messageId);
			}
		}

		connect();

		sendHeaders(messageId, "endAudioData", "json");
		StringBuffer b = new StringBuffer();
		b.append(boundary);
		JSONObject json = new JSONObject();
		json.put("messageType", "endAudioData");
		json.put("clientReqInvalid", clientReqInvalid);

		b.append(json.toString() + "\r\n");
		b.append(endBoundary);

		socket.sendContinuation(b.toString().getBytes(), false);
		socket.sendContinuation("====END\r\n".getBytes(), true);
	}

	/**
	 * Used for JSON payloads: dataSize is omitted because length is -1, and no compression is
	 * announced.
	 */
	private void sendHeaders(String messageId, String type, String format) throws IOException,
		JSONException {
		sendPartHeaders(messageId, type, format, -1, CompressionType.None);
	}

	/**
	 * Must run inside one of the synchronized send methods, because the START frame opens a binary
	 * message that the caller's payload frames continue. The boundary field already ends in CRLF,
	 * so it closes its own header line, and the lone CRLF after it is the blank line that ends the
	 * header block.
	 */
	private void sendPartHeaders(String messageId, String type, String format, int length,
	                             CompressionType compressionType) throws IOException, JSONException {
		// The start marker opens the message; all following frames are continuations.
		socket.sendBinary(ByteBuffer.wrap("====START\r\n".getBytes()).array(), false);

		socket.sendContinuation(ByteBuffer.wrap(("messageId: " + messageId + "\r\n").getBytes()).array(), false);
		socket.sendContinuation(ByteBuffer.wrap(("messageType: " + type + "\r\n").getBytes()).array(), false);
		socket.sendContinuation(ByteBuffer.wrap(("messagePayloadFormat: " + format + "\r\n").getBytes())
			.array(), false);
		if ((format.equalsIgnoreCase("binary")) && (length >= 0)) {
			socket.sendContinuation(ByteBuffer.wrap(("dataSize: " + length + "\r\n").getBytes()).array(), false);
		}
		socket.sendContinuation(ByteBuffer.wrap(("serviceKey: " + CriticalDataDecoder.decodeCriticalData() + "\r\n").getBytes()).array(),
			false);
		socket.sendContinuation(ByteBuffer.wrap(("compressionType: " + compressionType.toString() + "\r\n")
			.getBytes()).array(), false);
		socket.sendContinuation(ByteBuffer.wrap(("boundary: " + boundary).getBytes()).array(), false);
		socket.sendContinuation(ByteBuffer.wrap("\r\n".getBytes()).array(), false);
	}

	/**
	 * Parses one reply: lines up to the START marker are skipped, the headers are read up to a
	 * blank line, and then parts are read until the END marker. For binary format each part
	 * replaces json with an audioData object; otherwise each part is parsed as JSON, so with
	 * several parts the last one wins. On any error the socket is closed with code 1011 and
	 * whatever json holds is returned without a messageId.
	 */
	public JSONObject processMessage(InputStream stream, WebSocket webSocket) throws JSONException {
		Log.d("WebSocketClient", "Received binary from client: " + webSocket);
		int startFound = 0;
		int emptyReads = 0;
		JSONObject json = new JSONObject();

		try {
			// Skip lines until the start marker; only empty reads count as attempts.
			while (startFound == 0) {
				String groupLine = readLine(stream);

				// Blank lines come back as "\r\n", which is not empty. Only reads at end of data
				// return "" and count toward the limit.
				if (SpanTextUtils.isNotEmpty(groupLine)) {
					if (groupLine.startsWith("====START")) {
						startFound = 1;
					}
				} else {
					// emptyReads > 10 allows 11 empty reads; the 12th throws.
					if (emptyReads > 10) {
						throw new IOException();
					}
					emptyReads++;
				}
			}

			if (startFound == 0) {
				throw new RuntimeException("Missing start marker");
			}

			// Got a start
			HashMap<String, String> headers = readPartHeaders(stream);
			String boundary = headers.get("boundary");

			if (SpanTextUtils.isEmpty(boundary)) {
				throw new RuntimeException("Missing boundary header");
			}

			String messageId = headers.get("messageId");

			if (SpanTextUtils.isEmpty(messageId)) {
				throw new RuntimeException("Missing messageId header");
			}

			String messageType = headers.get("messageType");

			if (SpanTextUtils.isEmpty(messageType)) {
				throw new RuntimeException("Missing messageType header");
			}

			String format = headers.get("messagePayloadFormat");

			if (SpanTextUtils.isEmpty(format)) {
				throw new RuntimeException("Missing messagePayloadFormat header");
			}

			while (true) {
				BoundaryResult result = this.awaitBoundary(boundary, stream);

				if (result == BoundaryResult.EOM) {
					Log.d("WebSocketClient", "Hit EOM");
					break;
				} else {
					Log.d("WebSocketClient", "Found new part");
					// We have a new part
					if (format.equalsIgnoreCase("binary")) {
						// A missing dataSize header makes parseInt throw, which ends in the catch
						// below. A size of zero leaves json unchanged.
						int dataSize = Integer.parseInt(headers.get("dataSize"));
						Log.d("WebSocketClient", "Got a binary part, command=" + messageId + " " +
							",size=" + dataSize);
						if (dataSize > 0) {
							byte[] binaryData = readBinaryPart(dataSize, boundary, stream);
							Log.d("WebSocketClient", "Got binary data: " + binaryData.length);

							json = new JSONObject();
							json.put("messageType", "audioData");
							json.put("data", binaryData);
						}
					} else {
						Log.d("WebSocketClient", "Got a message part: " + messageId);
						json = readJsonSection(boundary, stream);
						Log.d("WebSocketClient", "Got a command: " + json.toString());
					}
				}
			}

			// We've reached the end of the message
			json.put("messageId", messageId);

			return json;
		} catch (Exception e) {
			Log.e("WebSocketClient", "Error in processMessage", e);
			webSocket.disconnect(1011, "Unexpected error");
		}

		return json;
	}

	/**
	 * Reads at most 11 lines, skipping any line that is neither the boundary nor "====END".
	 * Example: junk, junk, boundary returns Part on the third read.
	 */
	private BoundaryResult awaitBoundary(String boundary, InputStream stream) throws IOException {
		BoundaryResult result = BoundaryResult.Part;

		boolean boundaryFound = false;
		int attempts = 0;

		while (!boundaryFound) {
			if (attempts > 10) {
				throw new IOException("Could not find boundary or EOM in message stream");
			}

			String line = readLine(stream);

			if (line != null) {
				if (line.equalsIgnoreCase(boundary)) {
					boundaryFound = true;
				} else if (line.equalsIgnoreCase("====END")) {
					result = BoundaryResult.EOM;
					boundaryFound = true;
				}
			}
			attempts++;
		}

		return result;
	}

	/**
	 * Splits each line at its first colon; "messageId: abc" gives the name "messageId" and the
	 * value "abc". Only values are trimmed, so names must match exactly, case included, for
	 * processMessage to find them. A line without a colon is ignored, and reading stops at a blank
	 * line or at end of data.
	 */
	private HashMap<String, String> readPartHeaders(InputStream stream) throws IOException {
		String HEADER_REGEX = "(.*?):(.*)";
		final Pattern headerPattern = Pattern.compile(HEADER_REGEX);
		HashMap<String, String> headers = new HashMap<String, String>();

		String headerLine = readLine(stream);

		while (SpanTextUtils.isNotEmpty(headerLine)) {
			Log.d("WebSocketClient", "Looking for header on line: " + headerLine);
			final Matcher headerMatcher = headerPattern.matcher(headerLine);
			if (headerMatcher.find()) {

				if (headerMatcher.groupCount() == 2) {
					String name = headerMatcher.group(1);
					String value = headerMatcher.group(2).trim();
					headers.put(name, value);
				}
			}

			headerLine = readLine(stream);

			if (headerLine.equalsIgnoreCase("\r\n")) {
				Log.d("WebSocketClient", "End of headers");
				break;
			}
		}

		return headers;
	}

	/**
	 * Reads exactly dataSize bytes in chunks of at most 8192, then requires the next line to be
	 * the closing boundary. Example: 20,000 bytes arrive as reads of 8192, 8192 and 3616. A stream
	 * that has ended keeps returning -1, so a short part fails after 100 empty reads.
	 */
	private byte[] readBinaryPart(int dataSize, String boundary, InputStream stream) throws
		IOException {
		int read = 0;
		int attempts = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] data = new byte[Math.min(dataSize, 8192)];

		// Only consecutive empty reads count as attempts
		while (true) {
			read = stream.read(data, 0, Math.min(data.length, dataSize - baos.size()));
			if (read <= 0) {
				attempts++;
				if (attempts >= 100) {
					throw new IOException("Could not get binary data in max attempts.");
				}
				continue;
			}

			baos.write(data, 0, read);
			attempts = 0;

			if (baos.size() >= dataSize) {
				break;
			}
		}

		// This should be the boundary for the part.  Clear it.
		String line = readLine(stream);
		if ((line == null) || (!line.equalsIgnoreCase(boundary + "--"))) {
			Log.d("WebSocketClient", "Bad? " + line);
			throw new IOException("End of part boundary not found.");
		}

		return baos.toByteArray();
	}
}
