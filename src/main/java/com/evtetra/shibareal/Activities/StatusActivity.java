/*
 * Shows whether the signed-in user's account is enabled and, if it is not, the stored reason, kept
 * current by a live listener on the user's Status node. The listener is added in onCreate and
 * removed in onDestroy, so updates reach only a live screen.
 */
package com.evtetra.shibareal.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evtetra.shibareal.Models.Status;
import com.evtetra.shibareal.R;

public class StatusActivity extends AppCompatActivity {

    private TextView UserEnabled, LblReason, UserReason;

    private FirebaseUser currentUser;
    private DatabaseReference databaseReference;
    private ValueEventListener statusEventListener;
    /**
     * Caches the last enabled value the listener delivered; it is false until the first delivery.
     */
    Boolean StatusEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        UserEnabled = findViewById(R.id.activity_status_enabled);
        LblReason = findViewById(R.id.activity_status_reason_text);
        UserReason = findViewById(R.id.activity_status_reason);

        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Firebase
        databaseReference = FirebaseDatabase.getInstance().getReference();

        // Status
        GetUserStatus();
    }

    private void GetUserStatus() {
        statusEventListener = databaseReference.child("Status").child(currentUser.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Status status = dataSnapshot.getValue(Status.class);
                assert status != null;
                StatusEnabled = status.getEnabled();
                // The reason text is always set but shown only when the account is disabled, so it
                // is already filled in if the status flips.
                UserReason.setText(status.getReason());
                if (StatusEnabled) {
                    UserEnabled.setText(getString(R.string.status_enabled));
                    LblReason.setVisibility(View.GONE);
                    UserReason.setVisibility(View.GONE);
                } else {
                    UserEnabled.setText(getString(R.string.status_disabled));
                    LblReason.setVisibility(View.VISIBLE);
                    UserReason.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed from the same uid-keyed Status path it was added to, so no updates arrive after
        // destruction.
        databaseReference.child("Status").child(currentUser.getUid()).removeEventListener(statusEventListener);
    }
}
