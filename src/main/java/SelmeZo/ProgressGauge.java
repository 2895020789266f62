package SelmeZo;

/**
 * Receives the progress of a result set; the result sets here report none.
 */
public interface ProgressGauge
{
}
