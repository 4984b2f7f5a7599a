/*
 * Checks that the more-apps screen shows the signed-in user's name and email, that each of five
 * cards opens the web page of its link string, and that after destruction it no longer follows
 * changes to the Users record.
 */
package com.evtetra.shibareal;

import static org.junit.Assert.assertEquals;

import com.evtetra.shibareal.Activities.MoreAppsActivity;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MoreAppsTest extends ScreenTest {

    @Test
    public void showsTheUserAndEachCardOpensItsStoreLink() {
        FirebaseUser user = signUp(0, 0);
        ActivityController<MoreAppsActivity> screen = launch(MoreAppsActivity.class);
        MoreAppsActivity moreApps = screen.get();
        assertEquals("Ann Lee", text(moreApps, R.id.activity_more_apps_fullname));
        assertEquals(user.getEmail(), text(moreApps, R.id.activity_more_apps_email));

        // Pairs of card id and link string id, clicked and checked in order.
        int[][] cardsAndLinks = {
                {R.id.activity_more_apps_bitreal_card, R.string.bitreal_link},
                {R.id.activity_more_apps_ethereal_card, R.string.ethereal_link},
                {R.id.activity_more_apps_solareal_card, R.string.solareal_link},
                {R.id.activity_more_apps_litereal_card, R.string.litereal_link},
                {R.id.activity_more_apps_other_products_card, R.string.products_link}};
        for (int[] cardAndLink : cardsAndLinks) {
            click(moreApps, cardAndLink[0]);
            assertOpensPage(moreApps, cardAndLink[1]);
        }

        screen.destroy();
        // Renaming after destroy must leave the shown name unchanged, so a database listener left
        // attached would fail here.
        ref("Users", user.getUid(), "name").setValue("Bo");
        idle();
        assertEquals("Ann Lee", text(moreApps, R.id.activity_more_apps_fullname));
    }
}
