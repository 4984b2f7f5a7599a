/*
 * Checks the reset screen: a registered address gets the reset link and a toast with the address
 * masked, then login opens. An empty or unknown address leaves the screen open with its button
 * usable again.
 */
package com.evtetra.shibareal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtetra.shibareal.Activities.LoginActivity;
import com.evtetra.shibareal.Activities.ResetPasswordActivity;
import com.evtetra.shibareal.Utils.CustomTextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

public class ResetPasswordTest extends ScreenTest {

    @Test
    public void sendsTheLinkToAMaskedAddressAndReturnsToLogin() {
        String email = signUp(0, 0).getEmail();
        FirebaseAuth.getInstance().signOut();
        ResetPasswordActivity reset = start(ResetPasswordActivity.class);

        type(reset, R.id.reset_pass_user_field, email);
        click(reset, R.id.reset_pass_button);

        // The mask shows only the first letter of the local part, then asterisks, then the domain.
        assertEquals(res(R.string.notice_reset_link_sent) + " u*****@example.com", lastToast());
        started(reset, LoginActivity.class);
        assertTrue(reset.isFinishing());
    }

    @Test
    public void anEmptyOrUnknownAddressKeepsTheFormUsable() {
        ResetPasswordActivity reset = start(ResetPasswordActivity.class);
        CustomTextInputLayout input = reset.findViewById(R.id.reset_pass_user_input);

        click(reset, R.id.reset_pass_button);
        assertEquals(res(R.string.error_provide_login_info), input.getError());
        assertTrue(reset.findViewById(R.id.reset_pass_button).isEnabled());

        // Typing clears the error set by the empty submit.
        type(reset, R.id.reset_pass_user_field, "nobody@example.com");
        assertNull(input.getError());
        // performClick without idle shows the button disabled while the request is pending.
        reset.findViewById(R.id.reset_pass_button).performClick();
        assertFalse(reset.findViewById(R.id.reset_pass_button).isEnabled());
        idle();

        assertEquals(res(R.string.notice_reset_link_not_sent), lastToast());
        // After the failure the button is enabled again and the screen stays open.
        assertTrue(reset.findViewById(R.id.reset_pass_button).isEnabled());
        assertFalse(reset.isFinishing());
    }
}
