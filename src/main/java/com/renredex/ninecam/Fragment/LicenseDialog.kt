/*
 * Shows the licence list as a plain alert dialog built from string resources. Its one OK button
 * only closes it.
 */
package com.renredex.ninecam.Fragment

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle

import com.renredex.ninecam.R

/**
 * Lists the open-source libraries the app uses, with their licences.
 */
class LicenseDialog : DialogFragment() {

    /**
     * Returns a new dialog. It sets no arguments, because onCreateDialog needs none.
     */
    fun newInstance(): LicenseDialog = LicenseDialog()

    /**
     * The items get no click listener, so tapping a licence does nothing. The OK button's null
     * listener still closes the dialog, as AlertDialog buttons do by default.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(activity)
                    .setTitle(R.string.settings_licence)
                    .setItems(R.array.licenses, null)
                    .setPositiveButton(R.string.button_ok, null)
                    .create()
}
