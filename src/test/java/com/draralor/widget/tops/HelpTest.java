/*
 * Follows the help section from the main screen. The help button tagged "0" opens the menu, whose
 * entries tagged 1 to 4 open the questions, failure, suggestion and about screens. Both forms
 * check their fields and report problems with toasts before any feedback request goes out. A valid
 * send posts the feedback and starts the confirm screen for a result, and a RESULT_OK coming back
 * finishes the form.
 */
package com.draralor.widget.tops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.draralor.widget.tops.activity.TelcelTopsApp;
import com.draralor.widget.tops.help.AboutHelpActivity;
import com.draralor.widget.tops.help.ConfirmHelpActivity;
import com.draralor.widget.tops.help.FailureHelpActivity;
import com.draralor.widget.tops.help.FrequentQuestionsHelpActivity;
import com.draralor.widget.tops.help.HelpMainActivity;
import com.draralor.widget.tops.help.SuggestionHelpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class HelpTest extends TopsTestCase {

	/**
	 * Buttons and menu entries are found by tag string anywhere in the decor view, because the
	 * tests address them by tag rather than by id.
	 */
	static View tagged(Activity activity, String tag) {
		return activity.getWindow().getDecorView().findViewWithTag(tag);
	}

	static String startedClass(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void helpButtonOpensTheMenuWhoseEntriesOpenEachScreen() {
		TelcelTopsApp main = Robolectric.buildActivity(TelcelTopsApp.class).setup().get();
		tagged(main, "0").performClick();
		assertEquals(HelpMainActivity.class.getName(), startedClass(main));

		HelpMainActivity menu = Robolectric.buildActivity(HelpMainActivity.class).setup().get();
		String[] screens = { FrequentQuestionsHelpActivity.class.getName(), FailureHelpActivity.class.getName(),
				SuggestionHelpActivity.class.getName(), AboutHelpActivity.class.getName() };
		// Entry n must open screens[n - 1]: entry 1 is the questions screen and entry 4 the about
		// screen.
		for (int entry = 1; entry <= 4; entry++) {
			tagged(menu, String.valueOf(entry)).performClick();
			assertEquals(screens[entry - 1], startedClass(menu));
		}
	}

	@Test
	public void questionsShowEachQuestionWithItsAnswer() {
		Activity questions = Robolectric.buildActivity(FrequentQuestionsHelpActivity.class).setup().get();
		// The layout root is the first child of the content frame, and its first two children must
		// be the first question and its answer, in that order.
		ViewGroup content = (ViewGroup) ((ViewGroup) questions.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(questions.getString(R.string.faq_1_q), ((TextView) content.getChildAt(0)).getText().toString());
		assertEquals(questions.getString(R.string.faq_1_a), ((TextView) content.getChildAt(1)).getText().toString());
	}

	@Test
	public void aboutShowsTheVersionName() {
		Activity about = Robolectric.buildActivity(AboutHelpActivity.class).setup().get();
		assertEquals("Versión 1.0", ((TextView) about.findViewById(R.id.versionTextView)).getText().toString());
	}

	static void send(Activity form, String expectedToast) {
		ShadowToast.reset();
		// The failure form's send button has tag "0" and the suggestion form's has tag "1"; an
		// expected toast of null means the input passed every check and no toast was shown.
		tagged(form, form instanceof FailureHelpActivity ? "0" : "1").performClick();
		assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
	}

	static void fill(Activity form, int commentId, String comment, int mailId, String mail) {
		((EditText) form.findViewById(commentId)).setText(comment);
		((EditText) form.findViewById(mailId)).setText(mail);
	}

	/** Waits for the send to reach the confirm screen, checks its title and goes back from it. */
	void confirmAndGoBack(Activity form, int title) throws Exception {
		// The click does not start the confirm screen at once, so the test waits for a
		// started-for-result intent to appear.
		await(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
		IntentForResult confirm = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(form.getString(title), confirm.intent.getStringExtra("TITLE_TEXT"));

		ConfirmHelpActivity confirmScreen = Robolectric.buildActivity(ConfirmHelpActivity.class, confirm.intent).setup().get();
		// Backing out of the confirm screen must set RESULT_OK, and handing that result to the
		// form must finish it.
		confirmScreen.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(confirmScreen).getResultCode());
		shadowOf(form).receiveResult(confirm.intent, Activity.RESULT_OK, new Intent());
		assertTrue(form.isFinishing());
	}

	@Test
	public void failureFormChecksItsInputAndSendsTheReport() throws Exception {
		FailureHelpActivity form = Robolectric.buildActivity(FailureHelpActivity.class).setup().get();
		assertEquals(View.VISIBLE, form.findViewById(R.id.failure_mail_layout).getVisibility());
		// Checks run in order: category, then comment, then mail. "ana@correo", with no dot in its
		// domain, is rejected with the same message the suggestion form gives for an empty mail.
		send(form, "Elige una categoría.");
		((RadioGroup) form.findViewById(R.id.failureRadioGroup)).check(R.id.failure_category_5);
		fill(form, R.id.failure_help_comment, "", R.id.failure_mail, "ana@correo.mx");
		send(form, "Detalla la falla.");
		fill(form, R.id.failure_help_comment, "no abre", R.id.failure_mail, "ana@correo");
		send(form, "Escribe tu correo electrónico.");
		// None of the rejected sends may reach the feedback path.
		assertFalse(requested("/appFeedback/"));

		fill(form, R.id.failure_help_comment, "no abre", R.id.failure_mail, "ana@correo.mx");
		send(form, null);
		confirmAndGoBack(form, R.string.title_activity_failure_help);
		String report = server.feedback().get(0);
		// The recorded request is the failure path with country and package, then a space and a
		// JSON body; category 5 and the comment are joined into the message as "C05*no abre".
		assertTrue(report.startsWith("/appFeedback/service/feedback/application/failure/mx/com.draralor.widget.tops/ "));
		assertTrue(report.contains("\"message\":\"C05*no abre\"") && report.contains("\"userMail\":\"ana@correo.mx\""));
	}

	@Test
	public void suggestionFormNeedsACommentAndSendsIt() throws Exception {
		HelpMainActivity menu = Robolectric.buildActivity(HelpMainActivity.class).setup().get();
		SuggestionHelpActivity form = Robolectric.buildActivity(SuggestionHelpActivity.class).setup().get();
		fill(form, R.id.suggestion_help_comment, "", R.id.suggestion_mail, "ana@correo.mx");
		send(form, "Escribe un comentario.");
		fill(form, R.id.suggestion_help_comment, "Más juegos", R.id.suggestion_mail, "");
		send(form, "Escribe tu correo electrónico.");
		assertFalse(requested("/appFeedback/"));

		fill(form, R.id.suggestion_help_comment, "Más juegos", R.id.suggestion_mail, "ana@correo.mx");
		send(form, null);
		confirmAndGoBack(form, R.string.title_activity_suggestion_help);
		// Suggestions go to the improvement path and carry the comment unchanged as the message,
		// with no category prefix.
		assertTrue(server.feedback().get(0).contains("/improvement/mx/") && server.feedback().get(0).contains("\"message\":\"Más juegos\""));

		// Menu entry 3 opens the suggestion form, and a RESULT_OK returning from it must finish
		// the menu as well.
		tagged(menu, "3").performClick();
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		assertTrue(menu.isFinishing());
	}
}
