package ad.reward;

/**
 * Checked exception that carries reward failure text inside a FailedResult.
 */
public final class RewardException extends Exception {
    public RewardException(String message) {
        super(message);
    }
}
