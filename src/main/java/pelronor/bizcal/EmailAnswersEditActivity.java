/*
 * Edits the text of one quick response, or creates one when started without extras, and writes the
 * result through EmailAnswersManager. An existing response is recognized by a non-null
 * "email_answer" extra, which also shows the delete button; the row id comes from the "id" extra
 * and is -1 when absent.
 */
package pelronor.bizcal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import pelronor.bizcal.themes.ThemeActivity;

public class EmailAnswersEditActivity extends ThemeActivity {

	private String oldAnswer;
	private int id;
	private EditText emailAnswerEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		ThemeActivity.applyTheme(this, R.layout.email_answers_edit_activity, 0);
		Intent intent = getIntent();
		oldAnswer = intent.getStringExtra("email_answer");
		// -1 is the value the manager treats as "insert a new row".
		id = intent.getIntExtra("id", -1);
		emailAnswerEditText = (EditText) findViewById(R.id.email_answer_edit_text);
		if (oldAnswer != null) {
			emailAnswerEditText.setText(oldAnswer);
			// Places the text cursor after the last character so typing continues the existing
			// text.
			emailAnswerEditText.setSelection(oldAnswer.length());
			View viewContainer = findViewById(R.id.delete_button_layout);
			viewContainer.setVisibility(View.VISIBLE);
			Button deleteButton = (Button) findViewById(R.id.delete_button);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteAnswer();
				}
			});
		}
		// Keeps the soft keyboard open so the text can be typed right away.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		initSaveCancelButtons();
	}

	@Override
	public void saveAndFinish() {
		String newAnswer = emailAnswerEditText.getText().toString();
		// Empty text is not saved and the activity stays open.
		if (newAnswer.length() > 0) {
			EmailAnswersManager emailAnswersManager = new EmailAnswersManager(this);
			emailAnswersManager.initDB();
			// With id -1 this inserts a row; any other id updates that row.
			emailAnswersManager.addOrEditAnswer(newAnswer, id);
			finish();
		}
	}
	
	private void deleteAnswer() {
		// Deletion needs a real row id; with -1 the press does nothing and the screen stays open.
		if (id != -1) {
			EmailAnswersManager emailAnswersManager = new EmailAnswersManager(this);
			emailAnswersManager.initDB();
			emailAnswersManager.deleteAnswer(id);
			finish();
		}
	}
	
	@Override
	public String getActivityName() {
		return "EmailAnswersEditActivity";
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public int getInitialIconForActionButton(int buttonId) {
		return 0;
	}

	@Override
	public boolean onMenuOptionSelected(int itemId) {
		return false;
	}

}
