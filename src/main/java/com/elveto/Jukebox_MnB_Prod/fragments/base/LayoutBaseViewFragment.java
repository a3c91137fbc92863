/*
 * Adds two shared behaviours to view fragments. The first is a top banner, looked up after the
 * activity is created and then shown while online and hidden while offline. The second is a rename
 * dialog for playlists. It opens with the current name, and on save it checks the trimmed new name
 * against all playlist names. Duplicates and empty names are rejected with a toast, and an
 * unchanged name is skipped. Otherwise the rename goes through PlaylistManager by the playlist's
 * primary id.
 */
package com.elveto.Jukebox_MnB_Prod.fragments.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.managers.PlaylistManager;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.fragments.base.BaseViewFragment;

import java.util.ArrayList;

/**
 * Base view fragment that handles the top banner and playlist renaming
 */
public abstract class LayoutBaseViewFragment extends BaseViewFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the layout has no top_banner view this stays null, and onConnectivityChanged then
        // does nothing.
        textViewBanner = (TextView) getView().findViewById(R.id.top_banner);
    }

    @Override
    protected void onConnectivityChanged(boolean isOnline) {
        if (textViewBanner == null) {
            return;
        }
        // The banner is visible when online and removed from the layout when offline.
        textViewBanner.setVisibility(isOnline ? View.VISIBLE : View.GONE);
    }

    protected void renamePlaylist(PlaylistDisplay playlist) {
        if (playlist == null) {
            return; // pre-condition check
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because the dialog hosts this view.
        View root = inflater.inflate(R.layout.alert_dialog_add_playlist, null);
        final EditText editText = (EditText) root.findViewById(R.id.new_playlist_name);
        editText.setSingleLine(true);
        editText.setText(playlist.getName());
        // Puts the cursor after the prefilled name so typing appends to it.
        editText.setSelection(editText.getText().length());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(R.string.alert_dialog_rename_playlist);
        dialogBuilder.setView(root);
        dialogBuilder.setPositiveButton(R.string.alert_dialog_save,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Trimmed, so " Rock " is saved as "Rock" and a name
                                                // of only spaces becomes empty.
                                                String newName = editText.getText().toString().trim();
                                                String oldName = playlist.getName();
                                                boolean isSameName = false;
                                                boolean isNewNameAlreadyUsed = false;

                                                ArrayList<Itemable> playlists =
                                                        queryManager.getListOfPlaylistDisplay();
                                                // Without a playlist list the dialog just closes,
                                                // with no message and no change.
                                                if (playlists == null) {
                                                    return;
                                                }

                                                // Stops at the first match. Example with playlists
                                                // "Rock" and "Jazz", renaming "Rock": "Rock" matches
                                                // itself and counts as the same name. "jazz" matches
                                                // "Jazz" ignoring case and counts as a duplicate.
                                                // "ROCK" only matches the old entry ignoring case,
                                                // so it is allowed and renames it.
                                                for (Itemable itemable : playlists) {
                                                    if (itemable.getName().equals(oldName)
                                                            && itemable.getName().equals(newName)) {
                                                        isSameName = true;
                                                        break;
                                                    } else if (itemable.getName()
                                                                              .equalsIgnoreCase(newName)
                                                            && !itemable.getName().equals(oldName)) {
                                                        isNewNameAlreadyUsed = true;
                                                        break;
                                                    }
                                                }

                                                if (isNewNameAlreadyUsed) {
                                                    Toast.makeText(getActivity(), R.string.duplicate_playlist,
                                                                   Toast.LENGTH_LONG).show();
                                                } else if (!isSameName) {
                                                    // Rejects an empty name after trimming, so
                                                    // whitespace-only input gets the empty-name message.
                                                    if (newName.length() == 0 || newName.equalsIgnoreCase("")) {
                                                        Toast.makeText(getActivity(),
                                                                       R.string.rename_playlist_with_empty_name,
                                                                       Toast.LENGTH_LONG).show();
                                                    } else {
                                                        // The rename is keyed by primary id, so the old name
                                                        // is not needed here.
                                                        PlaylistManager.getInstance()
                                                                       .renamePlaylist(playlist
                                                                                               .getPrimaryId(),
                                                                                       newName);
                                                    }
                                                }


                                            }
                                        });

        // Cancel closes the dialog and changes nothing.
        dialogBuilder.setNegativeButton(R.string.alert_dialog_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Canceled.
                                            }
                                        });

        // show the dialog together with the keyboard for the name field
        Utils.showAlertWithKeyboardForEditText(getActivity(), dialogBuilder, editText);


    }

}
