// Stand-in for FullScreenDialog's FullScreenDialogController (not served): what the content
// fragment may do with the dialog that shows it.
package com.franmontiel.fullscreendialog;

/**
 * The library's controller also confirms with a result and enables the confirm button.
 */
public interface FullScreenDialogController {
  /** Closes the dialog without a result. */
  void discard();
}
