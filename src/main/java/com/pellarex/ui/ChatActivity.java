/*
 * Runs a chat screen that talks either to a general assistant (when no pet_id extra arrives, so
 * petId is -1) or to one pet, and can read replies aloud. onCreate reads the access token and the
 * saved speech switch from pet_prefs, wires the send button and Enter key to sendInput, starts the
 * TextToSpeech engine and shows a greeting. send appends the user's line, locks input, and posts
 * the text along with the rolling history list. Its callback appends the reply, extends history
 * and passes the reply to speak. speak stays silent until onInit has set ttsReady, and onDestroy
 * stops and shuts down the engine.
 */
package com.pellarex.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pellarex.R;
import com.pellarex.api.ApiClient;
import com.pellarex.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 聊天界面：语音朗读开关与自动播报
 */
public class ChatActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {
    /**
     * -1 means assistant mode, which changes the titles, the greeting and the endpoint that send
     * calls.
     */
    private int petId;
    private String petName;
    /**
     * Built once in onCreate from the stored access_token and passed as the authorization argument
     * of every request.
     */
    private String bearer;
    
    // UI Components
    private TextView tvName;
    private RecyclerView rvChat;
    private EditText etInput;
    private Button btnSend;
    private ImageButton btnTts;
    
    private ChatAdapter adapter;
    /**
     * The adapter holds this same list object, so adding here and then calling a notify method is
     * how new bubbles appear.
     */
    private List<ChatMessage> msgs = new ArrayList<>();
    /**
     * Alternating role/content objects (user then assistant), capped at 20 entries by the success
     * callback and sent with each request.
     */
    private List<JsonObject> history = new ArrayList<>();

    // TTS 引擎
    private TextToSpeech tts;
    /**
     * Set only by onInit on success; until then speak drops its text.
     */
    private boolean ttsReady = false;
    /**
     * Persisted under tts_enabled in pet_prefs, so the choice survives restarts.
     */
    private boolean ttsEnabled = false;  // 语音开关状态

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        petId = getIntent().getIntExtra("pet_id", -1);
        petName = getIntent().getStringExtra("pet_name");
        // With no name extra, the fallback depends on the mode: the assistant label when petId is
        // -1, a generic pet label otherwise.
        if (petName == null) petName = (petId == -1 ? "AI助手" : "宠物");
        
        SharedPreferences prefs = getSharedPreferences("pet_prefs", MODE_PRIVATE);
        bearer = "Bearer " + prefs.getString("access_token", "");

        // 读取语音设置（默认关闭）
        ttsEnabled = prefs.getBoolean("tts_enabled", false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(petId == -1 ? "AI助手" : "和 " + petName + " 聊天");
        }

        tvName = findViewById(R.id.tvChatPetName);
        rvChat = findViewById(R.id.rvChat);
        etInput = findViewById(R.id.etChatInput);
        btnSend = findViewById(R.id.btnSend);
        btnTts = findViewById(R.id.btnTts);

        tvName.setText(petId == -1 ? "AI助手" : petName);
        
        adapter = new ChatAdapter(msgs);
        rvChat.setLayoutManager(new LinearLayoutManager(this));
        rvChat.setAdapter(adapter);

        // 语音朗读开关按钮
        updateTtsIcon();
        // The toggle flips the flag, saves it with apply (an asynchronous write), refreshes the
        // icon and shows a toast; turning it off also cuts off any speech already playing.
        btnTts.setOnClickListener(v -> {
            ttsEnabled = !ttsEnabled;
            SharedPreferences p = getSharedPreferences("pet_prefs", MODE_PRIVATE);
            p.edit().putBoolean("tts_enabled", ttsEnabled).apply();
            updateTtsIcon();
            Toast.makeText(this, ttsEnabled ? "朗读已开启" : "朗读已关闭", Toast.LENGTH_SHORT).show();
            if (!ttsEnabled && tts != null) {
                tts.stop();
            }
        });

        btnSend.setOnClickListener(v -> sendInput());

        // 软键盘发送（支持回车发送）
        etInput.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-up event sends, so one Enter press sends once rather than on both the
            // down and the up events.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                sendInput();
                return true;
            }
            return false;
        });

        // 初始化 TTS
        tts = new TextToSpeech(this, this);

        // 开局问候
        String greet = petId == -1 ? "你好！我是AI助手，有什么可以帮你？" : "汪！主人好，我是" + petName + "，今天感觉怎么样？";
        // Type 1 makes the adapter use the pet bubble layout; the greeting is not added to
        // history, so the server never sees it.
        msgs.add(new ChatMessage(1, greet));
        adapter.notifyDataSetChanged();
    }

    /**
     * Picks the speaker-on or speaker-off system icon and tints it with a fixed ARGB colour, so
     * the button always mirrors ttsEnabled.
     */
    private void updateTtsIcon() {
        if (ttsEnabled) {
            btnTts.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
            btnTts.setColorFilter(0xFF4FC3F7);
        } else {
            btnTts.setImageResource(android.R.drawable.ic_lock_silent_mode);
            btnTts.setColorFilter(0xFF666688);
        }
    }

    // ─── TTS 初始化回调 ──────────────────────────────────────────────────────
    @Override
    public void onInit(int status) {
        // On any status other than SUCCESS, ttsReady stays false and speak never talks for the
        // life of this activity.
        if (status == TextToSpeech.SUCCESS) {
            // 优先用中文
            int result = tts.setLanguage(Locale.CHINESE);
            // If Chinese voice data is missing or unsupported, the engine falls back to the
            // device's default locale instead of leaving speech unusable.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                // 中文不支持则用系统默认
                tts.setLanguage(Locale.getDefault());
            }
            ttsReady = true;
        }
    }

    private void speak(String text) {
        // Replies are dropped, not queued, while speech is off or the engine is not ready, so a
        // reply that arrives before onInit is never spoken.
        if (!ttsEnabled || tts == null || text == null || text.isEmpty()) return;
        if (!ttsReady) return;
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
        // QUEUE_FLUSH cuts off any reply still being spoken. The current time makes each utterance
        // id distinct.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "reply_" + System.currentTimeMillis());
    }

    /**
     * Whitespace-only input is ignored, and the field is cleared before sending.
     */
    private void sendInput() {
        String text = etInput.getText().toString().trim();
        if (text.isEmpty()) return;
        etInput.setText("");
        send(text);
    }

    /**
     * The user's line is shown immediately, before the server answers.
     */
    private void send(String text) {
        msgs.add(new ChatMessage(0, text));
        adapter.notifyItemInserted(msgs.size() - 1);
        rvChat.scrollToPosition(msgs.size() - 1);

        // Input stays disabled while a request is in flight, which keeps requests from
        // overlapping; both callback paths re-enable it.
        btnSend.setEnabled(false);
        etInput.setEnabled(false);

        JsonObject body = new JsonObject();
        body.addProperty("message", text);
        JsonArray arr = new JsonArray();
        // Only earlier exchanges are copied here. The new text goes separately as message and
        // joins history only after a successful reply.
        for (JsonObject h : history) arr.add(h);
        body.add("history", arr);

        Callback<JsonObject> cb = new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                btnSend.setEnabled(true);
                etInput.setEnabled(true);
                if (r.isSuccessful() && r.body() != null) {
                    // A successful body without a response key yields the fallback text, which is
                    // still stored in history and spoken like a real reply.
                    String reply = r.body().has("response") ? r.body().get("response").getAsString() : "呜...出错了...";
                    msgs.add(new ChatMessage(1, reply));
                    adapter.notifyItemInserted(msgs.size() - 1);
                    rvChat.scrollToPosition(msgs.size() - 1);

                    // 维护本地历史
                    JsonObject userMsg = new JsonObject();
                    userMsg.addProperty("role", "user");
                    userMsg.addProperty("content", text);
                    history.add(userMsg);
                    JsonObject assistant = new JsonObject();
                    assistant.addProperty("role", "assistant");
                    assistant.addProperty("content", reply);
                    history.add(assistant);
                    // History grows by two per exchange, so dropping the oldest two keeps the
                    // user/assistant pairs intact. Example: 20 entries plus 2 makes 22, the first
                    // pair is removed, and 20 remain.
                    if (history.size() > 20) {
                        history.subList(0, 2).clear();
                    }

                    // 自动朗读 AI 回复
                    speak(reply);
                } else {
                    // On an HTTP error, history is left unchanged and nothing is spoken, so a
                    // retry resends the same context.
                    msgs.add(new ChatMessage(1, "呜...出错了..."));
                    adapter.notifyItemInserted(msgs.size() - 1);
                }
            }
            
            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) {
                btnSend.setEnabled(true);
                etInput.setEnabled(true);
                msgs.add(new ChatMessage(1, "网络出错了..."));
                adapter.notifyItemInserted(msgs.size() - 1);
            }
        };

        // The same body and callback serve both modes; only the endpoint differs, and the pet
        // endpoint also takes petId.
        if (petId == -1) {
            ApiClient.getApiService().aiAssistant(bearer, body).enqueue(cb);
        } else {
            ApiClient.getApiService().petActionBody(bearer, petId, body).enqueue(cb);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping and then shutting down releases the speech engine tied to this activity.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    /**
     * Renders msgs with one TextView per row, choosing the layout by message type.
     */
    class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.VH> {
        List<ChatMessage> items;
        ChatAdapter(List<ChatMessage> list) { items = list; }
        @Override public int getItemViewType(int pos) { return items.get(pos).getType(); }
        @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 gets the user layout; any other type gets the pet layout.
            int layoutId = (viewType == 0) ? R.layout.item_chat_user : R.layout.item_chat_pet;
            return new VH(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
        }
        @Override public void onBindViewHolder(VH holder, int pos) {
            holder.tv.setText(items.get(pos).getContent());
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tv;
            VH(View v) { super(v); tv = v.findViewById(R.id.tvChatMsg); }
        }
    }
}
