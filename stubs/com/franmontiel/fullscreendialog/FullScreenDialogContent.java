// Stand-in for FullScreenDialog's FullScreenDialogContent (not served): implemented by the fragment
// that a FullScreenDialogFragment shows, which is told when the dialog is created and asked before
// it closes.
package com.franmontiel.fullscreendialog;

public interface FullScreenDialogContent {
  void onDialogCreated(FullScreenDialogController dialogController);

  /** Returns true when the content handled the confirm itself, so the dialog stays open. */
  boolean onConfirmClick(FullScreenDialogController dialogController);

  /** Returns true when the content handled the discard itself, so the dialog stays open. */
  boolean onDiscardClick(FullScreenDialogController dialogController);
}
