/*
 * Opens a camera barcode view, asks for camera permission if it is not yet granted, and sends the
 * first decoded text as the username in an add-friend call. The scanner runs only while the
 * permission is held and pauses with the activity. The screen closes once the server answers or
 * the call fails, or at once if permission is refused.
 */
package com.pellarex.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.pellarex.R;
import com.pellarex.api.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Scans a friend's QR code, which holds the friend's username, and adds the friend.
 */
public class QrScanActivity extends AppCompatActivity {

    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not compare it, since this is
     * the only request made.
     */
    private static final int REQUEST_CAMERA = 1;
    private DecoratedBarcodeView barcodeView;
    private String bearer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        bearer = "Bearer " + getSharedPreferences("pet_prefs", MODE_PRIVATE).getString("access_token", "");

        barcodeView = findViewById(R.id.barcodeView);
        findViewById(R.id.btnScanBack).setOnClickListener(v -> finish());
        // Decodes once: the first code read is sent, and the screen closes with the answer.
        barcodeView.decodeSingle(result -> addFriend(result.getText()));

        // While permission is missing, onResume skips resume, so the camera first starts when the
        // grant reaches onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    private void addFriend(String username) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        // The answer is toasted as elsewhere; the screen closes with it whether the add was done,
        // refused or failed, since the scanner has delivered its one code.
        Callback<JsonObject> toast = ApiClient.actionCallback(this, "添加失败", () -> { });
        // Forwarding to actionCallback reuses its coin caching and its toast text, including the
        // error body's detail on a refusal; its empty completion adds nothing.
        ApiClient.getApiService().addFriendByQr(bearer, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                toast.onResponse(call, response);
                finish();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                toast.onFailure(call, t);
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array counts as a refusal and closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        } else {
            Toast.makeText(this, "需要相机权限才能扫码", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so coming back to the screen restarts the camera only when the
        // permission is held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera preview whenever the activity leaves the foreground; onResume restarts
        // it.
        barcodeView.pause();
    }
}
