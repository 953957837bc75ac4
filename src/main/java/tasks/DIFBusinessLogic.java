package tasks;

/**
 * The business object of a stage: the controller sets its context, then calls init and run.
 */
public abstract class DIFBusinessLogic {

	/**
	 * Null until the controller calls setContext.
	 */
	private DIFContext context;

	public DIFContext getContext() {
		return context;
	}

	public abstract boolean init();

	public abstract boolean run();

	public void setContext(DIFContext context) {
		this.context = context;
	}
}
