/*
 * Opens the More tab and checks where each button leads and how the notifications switch behaves.
 * click finds a button by its label and returns the next started intent, so the buttons that only
 * open a dialog are read through dialogMessage instead. Turning notifications off asks for
 * confirmation; turning them on does not.
 */
package com.pelrara.android.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelrara.android.ContactUsActivity;
import com.pelrara.android.NameAndEmailActivity;
import com.pelrara.android.PrivacyPolicyActivity;
import com.pelrara.android.R;
import com.pelrara.android.RecommendToFriendActivity;
import com.pelrara.android.ServerTestBase;
import com.pelrara.android.SocialMediaActivity;
import com.pelrara.android.notifications.ChatListActivity;
import com.pelrara.android.shared.Commun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreTest extends ServerTestBase {

	private PelraraMoreActivity more;

	private PelraraMoreActivity openTheTab() {
		AndroidTabLayoutActivity tabs = startTabs();
		tabs.getTabHost().setCurrentTab(3);
		return more = (PelraraMoreActivity) tabs.mLocalActivityManager.getActivity(string(R.string.moreTab));
	}

	/** Clicks the button that reads as given, and returns what it started. */
	private Intent click(int label) {
		// The buttons are the siblings of listMessage_more; every child is cast to Button, so
		// another view type there would throw.
		ViewGroup buttons = (ViewGroup) more.findViewById(R.id.listMessage_more).getParent();
		// Every child whose text matches is clicked, not just the first.
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (((Button) buttons.getChildAt(i)).getText().toString().equals(string(label)))
				buttons.getChildAt(i).performClick();
		// For buttons that open only a dialog, the returned intent is ignored.
		return nextStarted();
	}

	@Test
	public void everyButtonOpensItsPage() {
		openTheTab();
		// The English page of each link is opened.
		assertEquals("http://www.adsite.example/menu/about_en.html", click(R.string.vision).getDataString());
		assertEquals("http://www.adsite.example/menu/rules_en.html", click(R.string.termsAndConditions).getDataString());
		assertEquals(ContactUsActivity.class.getName(), click(R.string.contactUs).getComponent().getClassName());
		assertEquals(RecommendToFriendActivity.class.getName(), click(R.string.recommendToMyFriend).getComponent().getClassName());
		assertEquals(SocialMediaActivity.class.getName(), click(R.string.followUsSocialNetwork).getComponent().getClassName());
		assertEquals(NameAndEmailActivity.class.getName(), click(R.string.modifyInfos).getComponent().getClassName());
		assertEquals(PrivacyPolicyActivity.class.getName(), click(R.string.privacyPolicy).getComponent().getClassName());
		Intent messages = click(R.string.myMessages);
		assertEquals(ChatListActivity.class.getName(), messages.getComponent().getClassName());
		// The messages list is told it was opened from inside the app.
		assertTrue(messages.getBooleanExtra(Commun.WAS_ALREADY_IN_APP, false));

		click(R.string.serverStatus);
		// The status dialog fills in after the server answers, so the test polls for it.
		waitUntil(() -> string(R.string.active).equals(dialogMessage()));
		click(R.string.about);
		assertTrue(dialogMessage().endsWith("Version 1.0"));
		click(R.string.credits);
		assertTrue(dialogMessage().startsWith("Design & Conception"));
	}

	@Test
	public void notificationsSwitchOffAfterConfirmingAndBackOn() {
		openTheTab();
		View on = more.findViewById(R.id.activateNotifications_more);
		View off = more.findViewById(R.id.deactivateNotifications_more);
		// Notifications start allowed, so only the off button shows.
		assertEquals(View.GONE, on.getVisibility());
		off.performClick();
		// Declining the dialog leaves notifications on.
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(more.isNotificationAllowed());
		off.performClick();
		// Confirming turns them off and swaps which button is shown.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(more.isNotificationAllowed());
		assertEquals(View.VISIBLE, on.getVisibility());
		assertEquals(View.GONE, off.getVisibility());

		// Turning them back on takes effect at once, with no dialog.
		on.performClick();
		assertTrue(more.isNotificationAllowed());
		assertEquals(View.VISIBLE, off.getVisibility());
	}
}
