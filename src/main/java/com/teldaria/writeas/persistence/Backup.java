/*
 * Runs an encrypted backup and restore of the posts held by Posts, each on an AsyncTask behind a
 * horizontal progress dialog. Backup reads the raw post JSON, encrypts it with the user's key
 * through Encryption and writes the ciphertext to a file. Restore reads that file, decrypts it,
 * loads the plain text into Posts and persists it. Each background step returns null on success or
 * an error message, which onPostExecute shows as a toast; success instead shows an indefinite
 * snackbar and, when started from SettingsActivity, refreshes its backup preferences. Both tasks
 * drive their progress bar from one shared static step counter.
 */
package com.teldaria.writeas.persistence;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.teldaria.writeas.Posts;
import com.teldaria.writeas.ProgressCallback;
import com.teldaria.writeas.R;
import com.teldaria.writeas.SettingsActivity;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Handles backup and restore of the user's posts.
 */
public class Backup {
    private static final int BACKUP_TOTAL_STEPS = 7; // number of progress steps shown during a backup
    /**
     * Restore publishes five messages that step the bar from 0 to 4, so four is its full width.
     */
    private static final int RESTORE_TOTAL_STEPS = 4;

    /**
     * Shared by both tasks and by createProgressDialog; backup advances it on the UI thread,
     * restore on the background thread.
     */
    private static int currentStep;

    /**
     * Backs up all the users writing
     * @param context
     * @param key
     */
    public static void startBackup(final Context context, final String key) {
        // An empty key is refused before any dialog or task is created.
        if (key.isEmpty()) {
            Toast.makeText(context, "You must supply a key.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is built before currentStep is reset below, so its initial progress is
        // whatever the previous run left; the first progress update overwrites it.
        final ProgressDialog dialog = createProgressDialog(context, true);

        dialog.setMessage(context.getString(R.string.export_start));
        dialog.show();

        // Starting at -1 means the first publishProgress, "Reading posts...", lands on step 0.
        currentStep = -1;

        AsyncTask<Void, String, String> backupTask = new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                publishProgress("Reading posts...");
                String posts = Posts.getRaw();
                byte[] cipherText;
                try {
                    publishProgress("Encrypting...");
                    // The callback forwards Encryption's own messages through publishProgress, so
                    // each of them also advances the bar; if it sends none, "Done!" reaches only
                    // step 3 of 7.
                    cipherText = Encryption.encrypt(key, posts, new ProgressCallback() {
                        @Override
                        public void publish(String msg) {
                            publishProgress(msg);
                        }
                    });
                } catch (BadPaddingException e) {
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
                } catch (NoSuchAlgorithmException nsae) {
                    nsae.printStackTrace();
                    return context.getString(R.string.err_bad_encrypt_misc);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    return context.getString(R.string.err_bad_encrypt_misc);
                } catch (NoSuchPaddingException nspe) {
                    nspe.printStackTrace();
                    return context.getString(R.string.err_bad_encrypt_misc);
                } catch (InvalidKeyException ike) {
                    ike.printStackTrace();
                    return context.getString(R.string.err_bad_encrypt_misc);
                }
                // writeToFile is reached only after encryption has succeeded.
                publishProgress("Saving backup...");
                Encryption.writeToFile(context, cipherText);
                publishProgress("Done!");
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                // Every published message counts as one step, whatever its text.
                currentStep++;
                dialog.setMessage(values[0]);
                dialog.setProgress(currentStep);
            }

            @Override
            protected void onPostExecute(String errorMsg) {
                super.onPostExecute(errorMsg);
                dialog.dismiss();
                // A null result is the success signal from doInBackground.
                if (errorMsg != null) {
                    Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                } else {
                    SnackbarManager.show(
                            Snackbar.with(context)
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .text(R.string.success_backup));

                    // Only a SettingsActivity caller gets its backup preference states refreshed;
                    // any other context just sees the snackbar.
                    if (context instanceof SettingsActivity) {
                        ((SettingsActivity) context).updateBackupPrefStates();
                    }
                }
            }
        };
        backupTask.execute();
    }



    /**
     * Restores the users writing from previously encrypted blob
     *
     * @param context
     * @param key
     */
    public static void startRestore(final Activity context, final String key) {
        final ProgressDialog dialog = createProgressDialog(context, false);
        dialog.setMessage(context.getString(R.string.import_start));
        dialog.show();
        // Restore counts from 0 and increments inside doInBackground before each later message:
        // Reading 0, Decrypting 1, Replacing 2, Saving 3, Done 4, which matches
        // RESTORE_TOTAL_STEPS.
        currentStep = 0;
        AsyncTask<Void, String, String> backupTask = new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                publishProgress("Reading file...");
                String backup = Encryption.readFromFile(context);
                // An empty read is taken to mean no backup exists, and the task ends without
                // touching the posts.
                if (backup.isEmpty()) {
                    return "No backup file found.";
                } else {
                    String plainText;
                    try {
                        currentStep++;
                        publishProgress("Decrypting...");
                        plainText = Encryption.decrypt(key, backup);
                    } catch (BadPaddingException e) {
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
                    } catch (NoSuchAlgorithmException nsae) {
                        nsae.printStackTrace();
                        return context.getString(R.string.err_bad_decrypt_misc);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        return context.getString(R.string.err_bad_decrypt_misc);
                    } catch (NoSuchPaddingException nspe) {
                        nspe.printStackTrace();
                        return context.getString(R.string.err_bad_decrypt_misc);
                    } catch (InvalidKeyException ike) {
                        ike.printStackTrace();
                        return context.getString(R.string.err_bad_decrypt_key);
                    }
                    currentStep++;
                    publishProgress("Replacing posts with backup...");
                    // The in-memory posts are replaced first and then persisted by writePosts, so
                    // the saved data is the restored set.
                    Posts.load(plainText);
                    currentStep++;
                    publishProgress("Saving...");
                    Posts.writePosts(context);
                    currentStep++;
                    publishProgress("Done!");
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                dialog.setMessage(values[0]);
                // The counter is read here on the UI thread when the update is delivered, so the
                // bar shows its value at that moment, not at publish time.
                dialog.setProgress(currentStep);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                dialog.dismiss();
                if (result != null) {
                    Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                } else {
                    SnackbarManager.show(Snackbar.with(context).duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE).text(R.string.success_restore));
                    if (context instanceof SettingsActivity) {
                        ((SettingsActivity) context).updateBackupPrefStates();
                    }
                }
            }
        };
        backupTask.execute();
    }

    private static ProgressDialog createProgressDialog (Context context, boolean backup) {
        ProgressDialog dialog = new ProgressDialog(context);
        // The max depends on which operation the dialog is for; the starting progress is taken
        // from the shared counter as it stands.
        dialog.setProgress(currentStep);
        dialog.setMax(backup ? BACKUP_TOTAL_STEPS : RESTORE_TOTAL_STEPS);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        return dialog;
    }
}
