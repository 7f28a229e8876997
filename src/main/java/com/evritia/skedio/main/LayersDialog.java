package com.evritia.skedio.main;

import android.support.v7.app.AppCompatDialogFragment;

/**
 * The editor's layers dialog. A skeleton for now: the editor shows it from its layers button.
 */
public class LayersDialog extends AppCompatDialogFragment {
}
