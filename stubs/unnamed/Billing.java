package unnamed;

/**
 * Stand-in for the SMS billing service, which can't be had here: nothing is ever paid for.
 */
public class Billing
{
	public boolean isActivated(int item, int count) {
		return false;
	}

	public void purchase(int item, boolean silent) {
	}
}
