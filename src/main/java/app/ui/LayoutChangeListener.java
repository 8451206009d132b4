package app.ui;

/** Told when the user picks another layout for a module's article list. */
public interface LayoutChangeListener {
    void onLayoutChanged(String newLayout);
}
