package com.dalvarix.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.prosegur.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The login screen as the app opens it: the activity, its login fragment and the form's layout. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void opensWithTheLoginFormInflated() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.emailEdit) instanceof AutoCompleteTextView);
        assertTrue(activity.findViewById(R.id.passwordEdit) instanceof EditText);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.table_row_layout).getVisibility());
    }
}
