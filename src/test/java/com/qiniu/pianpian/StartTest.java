package com.qiniu.pianpian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qiniu.pianpian.ui.activity.CardsFolderFragment;
import com.qiniu.pianpian.ui.activity.MainActivity;
import com.qiniu.pianpian.ui.activity.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

    @Test
    public void launcherOpensSignUpWithoutCustomer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void launcherOpensTabsForSavedCustomer() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.id_content) instanceof CardsFolderFragment);
    }
}
