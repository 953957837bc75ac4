package tasks;

/**
 * The part of the processing context handed to the tasks.
 */
public class TaskContext {

	/**
	 * Fixed at construction; every task sees this same context.
	 */
	private final DIFContext context;

	public TaskContext(DIFContext context) {
		this.context = context;
	}

	public DIFContext getContext() {
		return context;
	}
}
