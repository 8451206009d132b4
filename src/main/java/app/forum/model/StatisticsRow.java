/*
 * Plain holder with public mutable fields and no behavior.
 */
package app.forum.model;

/**
 * A row of the statistics card: a counter's label and its formatted value.
 */
public class StatisticsRow {
    public String label;
    public String value;
}
