/*
 * Hosts a settings screen whose fragment builds its preference list in code and runs encrypted
 * backup and restore of posts. For an export, tapping Export opens a passphrase dialog. OK stores
 * the passphrase in an activity-scoped ViewModel and launches a create-document picker, and the
 * picker's callback takes the passphrase back and starts a background task that encrypts the raw
 * posts and writes them to the chosen URI. An import works the other way round: the open-document
 * picker comes first, then the passphrase dialog, then a task that reads, decrypts, loads and
 * saves the posts. Both tasks report their steps in a horizontal progress dialog and end with a
 * toast on failure or an indefinite snackbar on success, while one shared static listener keeps
 * preference summaries in step with stored values.
 */
package com.teldaria.writeas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.teldaria.writeas.persistence.Encryption;
import com.teldaria.writeas.ui.AppRatingReminder;
import com.teldaria.writeas.utils.MarketUtils;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Activity that hosts the application settings, presented as a single list.
 */
public class SettingsActivity extends BaseActivity {
    /**
     * Determines whether to always show the simplified settings UI, where
     * settings are presented in a single list.
     **/
    private static final boolean ALWAYS_SIMPLE_PREFS = true;

    /**
     * MIME type handed to the create-document picker for the export file; the import picker
     * instead accepts any type.
     */
    private static final String BACKUP_MIME_TYPE = "application/octet-stream";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // On recreation the fragment manager restores the existing fragment itself, so adding one
        // only on a fresh start keeps that instance and its state from being replaced.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new PreferenceFragment())
                    .commit();
        }

        ActionBar actionBar = getSupportActionBar();
        // The Up arrow shown here is handled in onOptionsItemSelected through android.R.id.home.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigates to the parent activity declared for this one instead of simply finishing,
        // and returning true marks the event as consumed.
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // The mask keeps only the size bits of screenLayout, so the comparison is true for
        // extra-large layouts and for any larger size constant.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference
                .setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(
                preference,
                PreferenceManager.getDefaultSharedPreferences(
                        preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // For a ListPreference the incoming value is the stored entry value, which is mapped
            // to its human-readable entry; any other preference shows the value as text.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the value matches no entry value, and in that
                // case the summary is cleared to null.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference
                        .setSummary(index >= 0 ? listPreference.getEntries()[index]
                                : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the new value be saved; returning false would reject the change.
            return true;
        }
    };

    /**
     * Helper method to determine if the settings screen should show simplified
     * settings (settings headers are not shown) on devices with large screens.
     */
    private static boolean isSimplePreferences(Context context) {
        // ALWAYS_SIMPLE_PREFS is true, so this returns true and the SDK and screen-size tests
        // after it are never evaluated.
        return ALWAYS_SIMPLE_PREFS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context);
    }

    /**
     * This fragment shows general app_settings
     */
    public static class PreferenceFragment extends PreferenceFragmentCompat {

        /**
         * Export launcher: it takes a suggested file name, and its result is the created
         * document's URI or null on cancel.
         */
        private ActivityResultLauncher<String> createBackupFile;

        /**
         * Import launcher: it takes the accepted MIME types, and its result is the chosen
         * document's URI or null on cancel.
         */
        private ActivityResultLauncher<String[]> openBackupFile;

        /**
         * Kept as fields so updateBackupPrefStates can toggle the export entry after it has been
         * built.
         */
        Preference importPref, exportPref;

        /**
         * When starting a backup activity, store the passphrase until Android calls us back.
         *
         * Necessary because of Android lifecycle stuff. In a perfect world, we wouldn't have to use a
         * ViewModel here.
         */
        public static class PendingBackup extends ViewModel {
            /**
             * Set when the export passphrase is confirmed and read back in onBackupFileCreated;
             * the ViewModel outlives configuration changes but not a process restart, which leaves
             * this null.
             */
            String passphrase;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Result launchers must be registered while the fragment is being created, before it
            // is started, so both are set up here ahead of any click that launches them.
            createBackupFile =
                registerForActivityResult(new ActivityResultContracts.CreateDocument(BACKUP_MIME_TYPE),
                                          this::onBackupFileCreated);

            openBackupFile =
                registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                                          this::onBackupFileChosen);

            super.onCreate(savedInstanceState);
        }

        private PendingBackup pendingBackup() {
            // Scoped to the hosting activity, so every call returns the same instance, and a
            // passphrase stored before launching the picker is found again in its callback.
            return new ViewModelProvider(requireActivity()).get(PendingBackup.class);
        }

        private static String defaultBackupFileName() {
            // Locale.US keeps the date digits ASCII whatever the device locale; the picker offers
            // this only as a suggested name, which the user may change.
            return "example-app-backup-"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())
                + ".bak";
        }

        private void onBackupFileCreated(Uri destinationUri) {
            // The passphrase is taken and cleared before any check, so no exit path below leaves
            // it in the ViewModel.
            var pending = pendingBackup();
            var passphrase = pending.passphrase;
            pending.passphrase = null;
            // A null URI means the picker was dismissed without creating a file.
            if (destinationUri == null) {
                // The user canceled. Nothing to do.
                return;
            }
            // The picker has already created an empty document, so it is deleted on a best-effort
            // basis; any failure to delete is ignored and the user only sees the interruption
            // message.
            if (passphrase == null) {
                // We lost our state? Try to throw away whatever file the user picked.
                try {
                    DocumentsContract.deleteDocument(requireContext().getContentResolver(),
                                                     destinationUri);
                } catch (Exception ignored) {}
                Toast
                    .makeText(requireContext(), R.string.err_backup_interrupted, Toast.LENGTH_LONG)
                    .show();
                return;
            }

            // Each operation gets its own Backup, so its step counter starts from a fresh
            // instance.
            var backup = new Backup();
            backup.startBackup(requireActivity(), passphrase, destinationUri);
        }

        private void onBackupFileChosen(Uri fromUri) {
            // The file to restore from was chosen.
            if (fromUri == null) {
                // The user canceled. Nothing to do.
                return;
            }
            // For a restore the file is picked first and its URI rides through the dialog as
            // restoreSource to startRestore.
            newEncryptPrompt(requireActivity(),
                             getString(R.string.dialog_title_import),
                             getString(R.string.dialog_body_import),
                             /* backup= */ false,
                             fromUri);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            final Context context = getPreferenceManager().getContext();
            getPreferenceManager().createPreferenceScreen(context);

            // The rest of the list is built only in simplified mode, which isSimplePreferences
            // always reports here.
            if (!isSimplePreferences(context)) {
                return;
            }

            // Each call appends to the same screen, so the order of the calls below is the order
            // shown; the categories are headers placed above whatever is added after them.
            addPreferencesFromResource(R.xml.pref_general);

            // Add 'editing' category
            PreferenceCategory editingCategory = new PreferenceCategory(context);
            editingCategory.setTitle(R.string.pref_header_editing);
            getPreferenceScreen().addPreference(editingCategory);
            addPreferencesFromResource(R.xml.pref_editing);

            // The sentence-capitalization checkbox is added only when not on Chrome OS; its
            // default of true applies while nothing has been stored under its key.
            if (!MarketUtils.isChromeOS()) {
                // Sentence capitalization is not offered on Chrome OS.
                CheckBoxPreference capitalizePreference = new CheckBoxPreference(context);
                capitalizePreference.setKey("write_cap_sentences");
                capitalizePreference.setTitle(R.string.pref_title_cap_sentences);
                capitalizePreference.setDefaultValue(true);
                getPreferenceScreen().addPreference(capitalizePreference);
            }

            PreferenceCategory dataCategory = new PreferenceCategory(context);
            dataCategory.setTitle(R.string.pref_header_data);
            getPreferenceScreen().addPreference(dataCategory);

            // Export entry: a click starts the passphrase prompt, and it is enabled only while
            // there are posts to save.
            exportPref = new Preference(context);
            exportPref.setTitle(R.string.pref_title_export);
            exportPref.setSummary(R.string.pref_summary_export);
            exportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startBackup(getActivity());
                    return true;
                }
            });
            getPreferenceScreen().addPreference(exportPref);

            importPref = new Preference(context);
            importPref.setTitle(R.string.pref_title_import);
            importPref.setSummary(R.string.pref_summary_import);
            importPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Success snackbars use an indefinite duration, so one left from an earlier
                    // backup or restore is dismissed before a new import starts.
                    SnackbarManager.dismiss();

                    try {
                        // Start the Storage Access Framework supported activity to
                        // allow user file explorer type access. The chosen URI is
                        // delivered to onBackupFileChosen.
                        openBackupFile.launch(new String[]{"*/*"});
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, R.string.err_no_file_picker, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });
            getPreferenceScreen().addPreference(importPref);

            // Sets the export entry's initial enabled state; it is refreshed again after a backup
            // or restore succeeds.
            updateBackupPrefStates(context);

            // Add 'contact us' category
            PreferenceCategory exchangeCategory = new PreferenceCategory(context);
            exchangeCategory.setTitle(R.string.pref_header_contact);
            getPreferenceScreen().addPreference(exchangeCategory);

            Preference emailView = new Preference(context);
            emailView.setTitle(R.string.pref_title_contact);
            emailView.setSummary(R.string.pref_summary_contact);
            // A mailto URI built from the resource address, with the subject extra attached and
            // wrapped in a chooser so the user picks the mail app.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", getString(R.string.email_general), null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.email_general_subject));
            emailView.setIntent(Intent.createChooser(emailIntent, "Send email..."));
            getPreferenceScreen().addPreference(emailView);

            Preference twitter = new Preference(context);
            twitter.setTitle(R.string.pref_title_twitter);
            twitter.setSummary(R.string.pref_summary_twitter);
            // Preferences with an intent start that intent when clicked, so these entries open
            // their page through ACTION_VIEW and need no click listener.
            Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
            String twitterUrl = "https://writing.exchange/@example_app";
            twitterIntent.setData(Uri.parse(twitterUrl));
            twitter.setIntent(twitterIntent);
            getPreferenceScreen().addPreference(twitter);

            Preference keybase = new Preference(context);
            keybase.setTitle(R.string.pref_title_keybase);
            keybase.setSummary(R.string.pref_summary_keybase);
            Intent keybaseIntent = new Intent(Intent.ACTION_VIEW);
            String keybaseUrl = "https://keybase.io/example_app";
            keybaseIntent.setData(Uri.parse(keybaseUrl));
            keybase.setIntent(keybaseIntent);
            getPreferenceScreen().addPreference(keybase);

            // Add 'app' category
            PreferenceCategory appCategory = new PreferenceCategory(context);
            appCategory.setTitle(R.string.pref_header_app);
            getPreferenceScreen().addPreference(appCategory);

            Preference versionView = new Preference(context);
            versionView.setTitle(R.string.pref_title_version);
            // The version summary is a fixed string set here rather than one read from package
            // information.
            versionView.setSummary("1.7.1");
            Intent updateIntent = new Intent(Intent.ACTION_VIEW);
            // The changelog link resource is chosen by whether the app runs on Chrome OS.
            String changelogUrl = getString(
                    MarketUtils.isChromeOS() ?
                        R.string.url_changelog_chrome :
                        R.string.url_changelog_android
            );

            updateIntent.setData(Uri.parse(changelogUrl));
            versionView.setIntent(updateIntent);
            getPreferenceScreen().addPreference(versionView);

            int ratingReminderText = R.string.pref_summary_rating_reminder;

            // The Amazon Appstore check comes first, so it sets the text even when Chrome OS is
            // also detected.
            if (MarketUtils.isAmazonAppstore(context)) {
                ratingReminderText = R.string.pref_summary_rating_reminder_amazon;
            } else if (MarketUtils.isChromeOS()) {
                ratingReminderText = R.string.pref_summary_rating_reminder_chrome;
            }

            Preference rateView = new Preference(context);
            rateView.setTitle(R.string.pref_title_rate_app);
            rateView.setSummary(ratingReminderText);
            // The rating entry's destination intent comes from AppRatingReminder; only its summary
            // text varies by store above.
            Intent rateIntent = AppRatingReminder.getRaterIntent(context);
            rateView.setIntent(rateIntent);
            getPreferenceScreen().addPreference(rateView);

            // Requires a preference with key font_face from the XML loaded above, since its
            // summary is bound and immediately filled from the stored string.
            bindPreferenceSummaryToValue(findPreference("font_face"));

        }

        public void updateBackupPrefStates(Context context) {
            // With no posts there is nothing to back up, so export is disabled when Posts.size()
            // is zero.
            exportPref.setEnabled(Posts.size() > 0);
        }

        /**
         * The first step of a backup involves asking the user to choose an encryption passphrase and
         * showing the Storage Access Framework intent.
         *
         * @param context context from which export started
         */
        private void startBackup(final Activity context) {
            // Clears any indefinite snackbar left from an earlier operation before the passphrase
            // prompt is shown.
            SnackbarManager.dismiss();
            newEncryptPrompt(context,
                             getString(R.string.dialog_title_export),
                             getString(R.string.dialog_body_export),
                             /* backup= */ true,
                             /* restoreSource= */ null);
        }

        /**
         * Holds backup progress in a member variable. The step counts give accurate initial progress
         * and maximum.
         */
        public class Backup {

            /**
             * Restore reports five messages at steps 0 to 4, so a maximum of 4 fills the bar when
             * "Done!" arrives.
             */
            private static final int RESTORE_TOTAL_STEPS = 4;
            /**
             * The backup's own four messages plus those from the encryption callback all advance
             * the bar toward this maximum.
             */
            private static final int BACKUP_TOTAL_STEPS = 7;
            /**
             * Current step of the active backup
             */
            private int currentStep;

            /**
             * Start the backup and display the progress bar.
             *
             * @param context  used for resources and constructing the ProgressDialog
             * @param key      key used for encryption
             * @param exportUri destination file URI
             */
            public void startBackup(final Context context, String key,
                                    final Uri exportUri) {
                if (key.isEmpty()) {
                    Toast.makeText(context, "You must supply a key.", Toast.LENGTH_SHORT).show();
                }

                final ProgressDialog progress = createProgressDialog(context, true);

                progress.setMessage(context.getString(R.string.export_start));
                progress.show();

                // Backup increments the step in onProgressUpdate before displaying it, so starting
                // at -1 makes the first message, "Reading posts...", show step 0.
                currentStep = -1;
                // doInBackground runs off the UI thread and returns an error message, or null for
                // success; onProgressUpdate and onPostExecute run on the UI thread and update the
                // dialog.
                AsyncTask<Void, String, String> task = new AsyncTask<Void, String, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        publishProgress("Reading posts...");
                        String postString = Posts.getRaw();

                        byte[] fileBuffer;
                        try {
                            publishProgress("Encrypting...");
                            // The callback forwards each encryption stage as another
                            // publishProgress call, so each of those messages also advances the
                            // bar by one step.
                            fileBuffer = Encryption.encrypt(key, postString,
                                    new ProgressCallback() {
                                        @Override
                                        public void publish(String progress) {
                                            publishProgress(progress);
                                        }
                                    });
                        } catch (BadPaddingException e) {
                            // Every crypto or I/O failure during encryption leads to the same
                            // generic message; the stack trace goes to the log only.
                            e.printStackTrace();
                            return context.getString(R.string.err_bad_encrypt_misc);
                        } catch (IllegalBlockSizeException e) {
                            e.printStackTrace();
                            return context.getString(R.string.err_bad_encrypt_misc);
                        } catch (InvalidAlgorithmParameterException e) {
                            e.printStackTrace();
                            return context.getString(R.string.err_bad_encrypt_misc);
                        } catch (InvalidKeySpecException e) {
                            e.printStackTrace();
                            return context.getString(R.string.err_bad_encrypt_misc);
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                            return context.getString(R.string.err_bad_encrypt_misc);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return context.getString(R.string.err_bad_encrypt_misc);
                        } catch (NoSuchPaddingException e) {
                            e.printStackTrace();
                            return context.getString(R.string.err_bad_encrypt_misc);
                        } catch (InvalidKeyException e) {
                            e.printStackTrace();
                            return context.getString(R.string.err_bad_encrypt_misc);
                        }

                        // exportUri is provided by the Storage Access Framework.
                        publishProgress("Saving backup...");
                        try {
                            // The URI was granted by the document picker; a SecurityException is
                            // caught along with I/O errors because that access can be refused when
                            // writing.
                            Encryption.writeToUri(context, exportUri, fileBuffer);
                        } catch (IOException | SecurityException e) {
                            e.printStackTrace();
                            return context.getString(R.string.err_backup_write);
                        }

                        publishProgress("Done!");
                        // Null is the success signal that onPostExecute checks for.
                        return null; // SUCCESS
                    }

                    @Override
                    protected void onProgressUpdate(String... message) {
                        super.onProgressUpdate(message);
                        // One step per published message: the four messages in doInBackground plus
                        // however many the encryption callback sends.
                        currentStep += 1;
                        progress.setMessage(message[0]);
                        progress.setProgress(currentStep);
                    }

                    @Override
                    protected void onPostExecute(String errorMessage) {
                        super.onPostExecute(errorMessage);
                        // The progress dialog is dismissed first on both paths, so the toast or
                        // snackbar is not hidden behind it.
                        progress.dismiss();

                        if (errorMessage != null) {
                            Toast.makeText(context, errorMessage,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // If we're there, we're good and we can exit
                            SnackbarManager.show(
                                    Snackbar.with(context)
                                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                            .text(R.string.success_backup));

                            // Refreshes the export entry when the context is the settings
                            // activity; requireActivity() passes that host through from
                            // onBackupFileCreated.
                            if (context instanceof SettingsActivity) {
                                updateBackupPrefStates(context);
                            }
                        }
                    }
                };
                task.execute();
            }

            /**
             * Start restore asynchronously, showing progress in a dialog and the final result as a
             * toast or snackbar.
             *
             * @param context context passed along to toasts, resources, etc.
             */
            public void startRestore(final Activity context, String key, Uri restoreUri) {
                final ProgressDialog progress = createProgressDialog(context, /* backup= */ false);

                progress.setMessage(context.getString(R.string.import_start));
                progress.show();

                // Unlike backup, restore increments the step in the background just before each
                // publish and onProgressUpdate only displays it, giving 0 for reading, 1 for
                // decrypting, 2 for replacing, 3 for saving and 4 for done.
                currentStep = 0;
                AsyncTask<Void, String, String> task = new AsyncTask<Void, String, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        // Now read and decrypt the backup
                        String fileText;
                        publishProgress("Reading file...");

                        try {
                            // Reads the whole document as text through the picker-granted URI;
                            // denied access or a read failure gives the read error.
                            fileText = Encryption.readFromUri(context, restoreUri);
                        } catch (IOException | SecurityException e) {
                            e.printStackTrace();
                            return context.getString(R.string.err_restore_read);
                        }

                        // An empty file is reported as not being a backup before any decryption is
                        // tried.
                        if (fileText.isEmpty()) {
                            return context.getString(R.string.err_not_a_backup);
                        }

                        String decryptedText;
                        try {
                            currentStep += 1;
                            publishProgress("Decrypting...");
                            decryptedText = Encryption.decrypt(key, fileText);
                        } catch (BadPaddingException e) {
                            // BadPaddingException and InvalidKeyException give the
                            // wrong-passphrase message, malformed content that raises
                            // IllegalArgumentException or ArrayIndexOutOfBoundsException gives
                            // not-a-backup, and every other failure gives the generic decrypt
                            // error.
                            e.printStackTrace();
                            return context.getString(R.string.err_bad_decrypt_key);
                        } catch (IllegalBlockSizeException e) {
                            e.printStackTrace();
                            return context.getString(R.string.err_bad_decrypt_misc);
                        } catch (InvalidAlgorithmParameterException e) {
                            e.printStackTrace();
                            return context.getString(R.string.err_bad_decrypt_misc);
                        } catch (InvalidKeySpecException e) {
                            e.printStackTrace();
                            return context.getString(R.string.err_bad_decrypt_misc);
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                            return context.getString(R.string.err_bad_decrypt_misc);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return context.getString(R.string.err_bad_decrypt_misc);
                        } catch (NoSuchPaddingException e) {
                            e.printStackTrace();
                            return context.getString(R.string.err_bad_decrypt_misc);
                        } catch (InvalidKeyException e) {
                            e.printStackTrace();
                            return context.getString(R.string.err_bad_decrypt_key);
                        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                            return context.getString(R.string.err_not_a_backup);
                        }

                        currentStep += 1;
                        publishProgress("Replacing posts with backup...");
                        // And finally load the decrypted back-up
                        Posts.load(decryptedText);

                        currentStep += 1;
                        publishProgress("Saving...");
                        // Persisting comes after the load, so what is saved is the restored set.
                        Posts.writePosts(context);

                        currentStep += 1;
                        publishProgress("Done!");
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(String... message) {
                        super.onProgressUpdate(message);
                        progress.setMessage(message[0]);
                        // The step is not incremented here, since doInBackground already advanced
                        // it before publishing.
                        progress.setProgress(currentStep);
                    }

                    @Override
                    protected void onPostExecute(String errorMessage) {
                        super.onPostExecute(errorMessage);
                        progress.dismiss();

                        if (errorMessage != null) {
                            Toast.makeText(context, errorMessage,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            SnackbarManager.show(
                                    Snackbar.with(context)
                                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                            .text(R.string.success_restore));

                            // A restore can change the number of posts, so the export entry's
                            // enabled state is refreshed.
                            if (context instanceof SettingsActivity) {
                                updateBackupPrefStates(context);
                            }
                        }
                    }
                };
                task.execute();
            }

            private ProgressDialog createProgressDialog(Context context, boolean backup) {
                ProgressDialog progress = new ProgressDialog(context);
                // Both tasks reset currentStep after creating the dialog; on a fresh Backup this
                // initial value is 0.
                progress.setProgress(currentStep);
                // Backup gets a maximum of 7 and restore a maximum of 4.
                progress.setMax(backup ? BACKUP_TOTAL_STEPS : RESTORE_TOTAL_STEPS);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                return progress;
            }
        }

        /**
         * Shows a modal passphrase dialog; OK either stores the passphrase and opens the export
         * picker, or starts a restore from restoreSource, which is used only when backup is false.
         */
        public void newEncryptPrompt(final Activity context, String title, String message,
                                     final boolean backup, final Uri restoreSource) {

            final RelativeLayout container = new RelativeLayout(context);
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // getDimension returns pixels as a float, and the cast drops the fraction.
            int hMargin = (int) context.getResources().getDimension(R.dimen.dialog_horizontal_margin);
            int vMargin = (int) context.getResources().getDimension(R.dimen.dialog_vertical_margin);
            container.setPadding(hMargin, vMargin, hMargin, vMargin);
            container.setLayoutParams(params);

            final EditText input = (EditText)
                    (context.getLayoutInflater()).inflate(R.layout.material_edittext, null);

            input.setLayoutParams(params);
            input.setSingleLine();
            // Asks the keyboard not to offer suggestions for the passphrase field.
            input.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);

            container.addView(input);
            input.requestFocus();

            // Not cancelable, so Back or a tap outside does not close it; only OK and Cancel do,
            // and Cancel does nothing further.
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage(message)
                    .setView(container)
                    .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            Editable entered = input.getText();
                            if (backup) {
                                chooseBackupDestination(entered.toString());
                            } else {
                                final Backup backup = new Backup();
                                backup.startRestore(context, entered.toString(), restoreSource);
                            }
                        }
                    })
                    .setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .create();

            dialog.show();

            // AlertDialog creates its buttons only when shown, so the OK button is fetched after
            // show().
            final Button okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // OK starts disabled because the field is empty, and the text watcher enables it once
            // something is typed.
            okBtn.setEnabled(false);

            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE && okBtn.isEnabled()) {
                        // performClick runs OK's listener even while the button is disabled, so
                        // Done checks that OK is enabled; returning false lets the keyboard's
                        // default handling continue.
                        okBtn.performClick();
                    }
                    return false;
                }
            });

            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any character counts, including spaces, so OK is enabled whenever the field
                    // is not empty.
                    okBtn.setEnabled(input.length() > 0);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        }

        private void chooseBackupDestination(String passphrase) {
            // Stored before launching so onBackupFileCreated can read it after the picker returns,
            // even across a configuration change.
            pendingBackup().passphrase = passphrase;

            try {
                // The picker suggests the dated file name and returns the created URI, or null, to
                // onBackupFileCreated.
                createBackupFile.launch(defaultBackupFileName());
            } catch (ActivityNotFoundException e) {
                // No file picker available. Clear the pending passphrase so the state is consistent
                // with when we're not waiting on an external activity.
                pendingBackup().passphrase = null;
                Toast.makeText(requireContext(),
                               R.string.err_no_file_picker,
                               Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * This fragment shows notification settings only.
     */
    public static class NotificationPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Loads the editing preferences XML and requires a preference with key
            // notifications_new_message_ringtone in it, whose summary is then bound.
            setPreferencesFromResource(R.xml.pref_editing, rootKey);

            // Bind the summary of the preference to its value, so the
            // summary is updated whenever the value changes.
            bindPreferenceSummaryToValue(findPreference("notifications_new_message_ringtone"));
        }
    }

    /**
     * This fragment shows data and sync settings only.
     */
    public static class DataSyncPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Requires a preference with key sync_frequency in the data-sync XML for the summary
            // binding.
            addPreferencesFromResource(R.xml.pref_data_sync);

            // Bind the summary of the preference to its value, so the
            // summary is updated whenever the value changes.
            bindPreferenceSummaryToValue(findPreference("sync_frequency"));
        }
    }
}
