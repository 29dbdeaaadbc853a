// Stand-in for FullScreenDialog's FullScreenDialogFragment (not served): a dialog over the whole
// screen with a toolbar that shows the title and a close button, hosting a content fragment made
// from the class and arguments given to its Builder.
package com.franmontiel.fullscreendialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toolbar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class FullScreenDialogFragment extends DialogFragment {
  private static final String ARG_TITLE = "fullscreendialog.title";
  private static final String ARG_CONTENT_CLASS = "fullscreendialog.content_class";
  private static final String ARG_CONTENT_ARGUMENTS = "fullscreendialog.content_arguments";
  private static final String CONTENT_TAG = "fullscreendialog.content";
  /** Fixed, so a content fragment restored after recreation finds its container again. */
  private static final int CONTENT_CONTAINER_ID = 0x0fd10001;

  private final FullScreenDialogController controller = new FullScreenDialogController() {
    @Override
    public void discard() {
      dismiss();
    }
  };

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Theme 0 keeps the host activity's theme for the content; onStart stretches the window.
    setStyle(STYLE_NO_TITLE, 0);
  }

  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();
    Window window = dialog == null ? null : dialog.getWindow();
    if (window != null) {
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    Context context = inflater.getContext();
    LinearLayout root = new LinearLayout(context);
    root.setOrientation(LinearLayout.VERTICAL);

    // The toolbar has only the close button, so onConfirmClick is never called here, while the
    // library's dialog can also show a confirm action that calls it.
    Toolbar toolbar = new Toolbar(context);
    toolbar.setTitle(requireArguments().getString(ARG_TITLE));
    toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);
    toolbar.setNavigationOnClickListener(v -> onCloseClicked());
    root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    FrameLayout content = new FrameLayout(context);
    content.setId(CONTENT_CONTAINER_ID);
    root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    return root;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Fragment content = getChildFragmentManager().findFragmentByTag(CONTENT_TAG);
    if (content == null) {
      Bundle args = requireArguments();
      Class<?> contentClass = (Class<?>) args.getSerializable(ARG_CONTENT_CLASS);
      content = getChildFragmentManager().getFragmentFactory()
          .instantiate(contentClass.getClassLoader(), contentClass.getName());
      content.setArguments(args.getBundle(ARG_CONTENT_ARGUMENTS));
      getChildFragmentManager().beginTransaction().add(CONTENT_CONTAINER_ID, content, CONTENT_TAG).commitNow();
    }
    if (content instanceof FullScreenDialogContent) {
      ((FullScreenDialogContent) content).onDialogCreated(controller);
    }
  }

  private void onCloseClicked() {
    Fragment content = getChildFragmentManager().findFragmentByTag(CONTENT_TAG);
    if (content instanceof FullScreenDialogContent
        && ((FullScreenDialogContent) content).onDiscardClick(controller)) {
      return;
    }
    dismiss();
  }

  /**
   * Takes only a title and content, while the library's Builder also takes confirm button text and
   * confirm and discard listeners.
   */
  public static class Builder {
    private String title;
    private Class<? extends Fragment> contentClass;
    private Bundle contentArguments;

    /** The context is taken for the real API's sake; this stand-in needs none. */
    public Builder(Context context) {
    }

    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }

    public Builder setContent(Class<? extends Fragment> contentClass, @Nullable Bundle contentArguments) {
      this.contentClass = contentClass;
      this.contentArguments = contentArguments;
      return this;
    }

    /** Throws when no content was set: the dialog has nothing to show without it. */
    public FullScreenDialogFragment build() {
      if (contentClass == null) {
        throw new IllegalStateException("setContent must be called before build");
      }
      Bundle args = new Bundle();
      args.putString(ARG_TITLE, title);
      args.putSerializable(ARG_CONTENT_CLASS, contentClass);
      args.putBundle(ARG_CONTENT_ARGUMENTS, contentArguments);
      FullScreenDialogFragment fragment = new FullScreenDialogFragment();
      fragment.setArguments(args);
      return fragment;
    }
  }
}
