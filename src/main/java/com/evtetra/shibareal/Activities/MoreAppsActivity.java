/*
 * Shows the signed-in user's name and email from the Realtime Database, and opens external web
 * links from five cards. onCreate reads the current FirebaseAuth user and then calls getUserInfo,
 * which attaches a listener on Users/<uid> whose User snapshot fills the two text views. Each card
 * click sends an ACTION_VIEW intent with a URL taken from a string resource. The listener is kept
 * in a field so that onDestroy can detach it from the same path, and currentUser must be assigned
 * before either method runs because both read its uid.
 */
package com.evtetra.shibareal.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evtetra.shibareal.Models.User;
import com.evtetra.shibareal.R;

import java.util.Objects;

public class MoreAppsActivity extends AppCompatActivity {

    private FirebaseUser currentUser;
    /**
     * Set only by getUserInfo. It is held so that onDestroy can pass this exact instance to
     * removeEventListener.
     */
    private ValueEventListener userEventListener;
    TextView UserFullName, UserEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_apps);

        UserFullName = findViewById(R.id.activity_more_apps_fullname);
        UserEmail = findViewById(R.id.activity_more_apps_email);

        CardView bitrealCard = findViewById(R.id.activity_more_apps_bitreal_card);
        CardView etherealCard = findViewById(R.id.activity_more_apps_ethereal_card);
        CardView solarealCard = findViewById(R.id.activity_more_apps_solareal_card);
        CardView literealCard = findViewById(R.id.activity_more_apps_litereal_card);
        CardView otherProductsCard = findViewById(R.id.activity_more_apps_other_products_card);

        // Must come before getUserInfo, which builds the database path from this user's uid.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        getUserInfo();

        // Each card follows the same pattern: it parses a URL from string resources and lets the
        // system choose the app that handles ACTION_VIEW for it.
        bitrealCard.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.bitreal_link)));
            startActivity(intent);
        });

        etherealCard.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ethereal_link)));
            startActivity(intent);
        });

        solarealCard.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.solareal_link)));
            startActivity(intent);
        });

        literealCard.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.litereal_link)));
            startActivity(intent);
        });

        otherProductsCard.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.products_link)));
            startActivity(intent);
        });
    }

    /**
     * Requires a signed-in user, because currentUser.getUid() is called with no null check. The
     * listener stays attached until the screen is destroyed, so the name and email refresh on every
     * later change under Users/<uid>.
     */
    private void getUserInfo(){
        userEventListener = FirebaseDatabase.getInstance().getReference().child("Users").child(currentUser.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                // If Users/<uid> holds no data, getValue returns null and this throws inside the
                // callback, so the views are never set to empty text.
                Objects.requireNonNull(user);
                UserFullName.setText(user.getName());
                UserEmail.setText(user.getEmail());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On cancellation, such as a read being refused, the toast joins the localized
                // error label with Firebase's message, and then the screen closes.
                Toast.makeText(MoreAppsActivity.this, getString(R.string.error) +" "+ error.getMessage(), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A new reference to the same Users/<uid> path is built here, so this path must stay
        // identical to the one in getUserInfo for the listener to be found and removed.
        FirebaseDatabase.getInstance().getReference().child("Users").child(currentUser.getUid()).removeEventListener(userEventListener);
    }
}
