/*
 * Drives backup export and restore through the settings screen. Each flow clicks a preference and
 * types a passphrase into a dialog. It answers the document picker with a temporary file, waits
 * for the background progress dialog to close, and reads the toast or snackbar that reports the
 * result. Restores check that posts change only on success, and export checks that the written
 * file carries none of the post text. A last test calls Encryption directly.
 */
package com.teldaria.writeas;

import static com.teldaria.writeas.TestScreens.findEditText;
import static com.teldaria.writeas.TestScreens.fragment;
import static com.teldaria.writeas.TestScreens.launch;
import static com.teldaria.writeas.TestScreens.snackbarText;
import static com.teldaria.writeas.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.teldaria.writeas.models.Post;
import com.teldaria.writeas.persistence.Encryption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private void addPost(String id, String content) {
        Post post = new Post();
        post.setId(id);
        post.setContent(content);
        Posts.add(app, post);
    }

    private List<String> postIds() {
        List<String> ids = new ArrayList<>();
        for (Post post : Posts.getAll(app)) {
            ids.add(post.getId());
        }
        return ids;
    }

    /** Types the passphrase into the dialog that is showing, checking that OK waits for it. */
    private static void enterPassphrase(String passphrase) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK starts disabled and turns on only once the field holds text, so an empty passphrase
        // cannot be submitted.
        assertFalse(ok.isEnabled());
        findEditText(dialog.getWindow().getDecorView()).setText(passphrase);
        assertTrue(ok.isEnabled());
        ok.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Intent picker(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static void pick(Activity activity, Intent picker, File file) {
        // Answers the picker as if the user chose the file, delivering its file URI as the result
        // data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the progress dialog to close; returns the toast, else the snackbar, shown. */
    private static String outcome(Activity activity) throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        // The work runs off the main thread behind a progress dialog. The dialog closing marks the
        // end, and the looper is then idled so the result message gets posted.
        waitFor(() -> !progress.isShowing());
        ShadowLooper.idleMainLooper();
        String toast = ShadowToast.getTextOfLatestToast();
        return toast != null ? toast : snackbarText(activity);
    }

    private static String restore(SettingsActivity activity, File file, String passphrase)
            throws InterruptedException {
        // Clears earlier toasts, so that a toast from a previous restore in the same test is not
        // read as this one's outcome.
        ShadowToast.reset();
        fragment(activity).importPref.performClick();
        pick(activity, picker(activity), file);
        enterPassphrase(passphrase);
        return outcome(activity);
    }

    private File backupFile(String passphrase, String text) throws Exception {
        File file = folder.newFile();
        // Writes a backup straight from Encryption, with a progress callback that ignores its
        // messages.
        Files.write(file.toPath(), Encryption.encrypt(passphrase, text, message -> {}));
        return file;
    }

    @Test
    public void exportThenImportRestoresThePosts() throws Exception {
        addPost("first", "Hello from the first post");
        addPost("second", "And the second one");
        SettingsActivity activity = launch();
        File file = folder.newFile();

        fragment(activity).exportPref.performClick();
        // Export asks for the passphrase before it opens the picker.
        enterPassphrase("correct horse");
        Intent picker = picker(activity);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // The suggested name embeds the current day in yyyy-MM-dd form, computed here the same
        // way.
        assertEquals("example-app-backup-" + today + ".bak", picker.getStringExtra(Intent.EXTRA_TITLE));
        pick(activity, picker, file);
        assertEquals(activity.getString(R.string.success_backup), outcome(activity));

        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Neither a post's text nor its id appears in the saved file, which shows the posts were
        // written encrypted.
        assertFalse(saved.contains("Hello"));
        assertFalse(saved.contains("first"));

        Posts.remove(app, Posts.get("first"));
        // These changes come after the backup, so restoring must undo both: third is dropped and
        // first comes back.
        addPost("third", "Written after the backup");
        assertEquals(activity.getString(R.string.success_restore),
                     restore(activity, file, "correct horse"));
        // Reloading from storage proves the restored list was saved and not only held in memory.
        // It comes back newest first, as it was in the backup.
        Posts.init(app);
        assertEquals(List.of("second", "first"), postIds());
        assertEquals("Hello from the first post", Posts.get("first").getContent());
    }

    @Test
    public void cancellingThePickerWritesNothing() throws Exception {
        addPost("first", "text");
        SettingsActivity activity = launch();
        fragment(activity).exportPref.performClick();
        enterPassphrase("secret");
        Dialog passphraseDialog = ShadowDialog.getLatestDialog();

        shadowOf(activity).receiveResult(picker(activity), Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();

        // No progress dialog opened after the cancel: the latest dialog is still the passphrase
        // one, and no message appeared.
        assertEquals(passphraseDialog, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(snackbarText(activity));
    }

    @Test
    public void wrongPassphraseKeepsThePosts() throws Exception {
        addPost("mine", "text");
        File file = backupFile("right", "[{\"id\":\"theirs\"}]");
        SettingsActivity activity = launch();

        // A backup made with another passphrase fails authentication and is reported as a bad key,
        // leaving the stored post in place.
        assertEquals(activity.getString(R.string.err_bad_decrypt_key), restore(activity, file, "wrong"));
        Posts.init(app);
        assertEquals(List.of("mine"), postIds());
    }

    @Test
    public void filesThatAreNotBackupsAreRefused() throws Exception {
        addPost("mine", "text");
        SettingsActivity activity = launch();
        String notABackup = activity.getString(R.string.err_not_a_backup);
        File file = folder.newFile();

        // Each file fails in its own way. An empty file lacks the second and third parts, and the
        // notes and the raw posts JSON hold characters outside Base64. The three AAAA parts each
        // decode to three bytes, too short for salt and IV. Every case shows the same message.
        assertEquals(notABackup, restore(activity, file, "any"));
        Files.write(file.toPath(), "just some notes".getBytes(StandardCharsets.UTF_8));
        assertEquals(notABackup, restore(activity, file, "any"));
        Files.write(file.toPath(), Posts.getRaw().getBytes(StandardCharsets.UTF_8));
        assertEquals(notABackup, restore(activity, file, "any"));
        Files.write(file.toPath(), "AAAA:AAAA:AAAA".getBytes(StandardCharsets.UTF_8));
        assertEquals(notABackup, restore(activity, file, "any"));
        assertEquals(List.of("mine"), postIds());
    }

    @Test
    public void exportIsDisabledWithoutPosts() {
        // With no stored posts, the export preference is disabled on launch.
        assertFalse(fragment(launch()).exportPref.isEnabled());
    }

    @Test
    public void encryptionReportsThreeStepsAndSaltsEachBackup() throws Exception {
        List<String> steps = new ArrayList<>();
        byte[] once = Encryption.encrypt("pass", "[]", steps::add);
        byte[] twice = Encryption.encrypt("pass", "[]", message -> {});

        assertEquals(3, steps.size());
        // Each call draws a new salt and IV, so the same passphrase and text give different files
        // that both still decrypt.
        assertNotEquals(new String(once, StandardCharsets.UTF_8), new String(twice, StandardCharsets.UTF_8));
        assertEquals("[]", Encryption.decrypt("pass", new String(twice, StandardCharsets.UTF_8)));
    }
}
