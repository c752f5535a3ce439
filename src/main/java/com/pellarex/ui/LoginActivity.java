/*
 * Reads the form, sends a login or a register call, and on success stores the returned tokens and
 * coin count in pet_prefs before replacing itself with MainActivity. Both buttons share one
 * empty-field check and one response handler. They differ only in the request they build and the
 * fallback error text.
 */
package com.pellarex.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pellarex.R;
import com.pellarex.api.ApiClient;
import com.pellarex.model.LoginRequest;
import com.pellarex.model.LoginResponse;
import com.pellarex.model.RegisterRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Log in and register on one screen. Both calls answer with tokens, which are saved in pet_prefs
 * before the home screen opens.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etUsername, etPassword, etNickname, etStudentId;
    private Button btnLogin, btnRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        etNickname = findViewById(R.id.etNickname);
        etStudentId = findViewById(R.id.etStudentId);
        btnLogin = findViewById(R.id.btnLogin);
        btnRegister = findViewById(R.id.btnRegister);

        btnLogin.setOnClickListener(v -> {
            // Only username and password are required; nickname and student ID may go out empty
            // when registering.
            if (!fieldsFilled()) return;
            ApiClient.getApiService().login(new LoginRequest(text(etUsername), text(etPassword)))
                    .enqueue(callback("登录失败"));
        });
        btnRegister.setOnClickListener(v -> {
            if (!fieldsFilled()) return;
            ApiClient.getApiService().register(new RegisterRequest(text(etUsername), text(etPassword),
                    text(etNickname), text(etStudentId))).enqueue(callback("注册失败"));
        });
    }

    /**
     * Trimming makes whitespace-only input count as empty in fieldsFilled, and keeps leading and
     * trailing spaces from reaching the server.
     */
    private String text(EditText et) {
        return et.getText().toString().trim();
    }

    private boolean fieldsFilled() {
        if (text(etUsername).isEmpty() || text(etPassword).isEmpty()) {
            Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Builds the shared response handler. failText is shown when the server refuses and its error
     * body has no detail, because errorDetail falls back to it.
     */
    private Callback<LoginResponse> callback(String failText) {
        return new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    LoginResponse body = response.body();
                    SharedPreferences.Editor editor = getSharedPreferences("pet_prefs", MODE_PRIVATE).edit()
                            .putString("access_token", body.getAccess())
                            .putString("refresh_token", body.getRefresh());
                    // Coins are cached only when the answer includes a user object; otherwise any
                    // earlier cached value stays.
                    if (body.getUser() != null) editor.putInt("coins", body.getUser().getCoins());
                    // apply updates the in-memory preferences at once, so MainActivity, started on
                    // the next line, already reads the new tokens.
                    editor.apply();
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // finish removes the login screen, so pressing back from the home screen does
                    // not return here.
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this, ApiClient.errorDetail(response, failText), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        };
    }
}
