package controller.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tasks.DIFRedirection;
import tasks.DIFRequest;

/**
 * The navigation history of a session: the services run, each with the context to return to.
 */
public class History implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Step> steps = new ArrayList<Step>();

	/**
	 * Records a step: the service, whether it is a stop point, and a redirection to the request's
	 * context with the request's attributes.
	 */
	public void forward(String serviceName, boolean stopPoint, DIFRequest request) {
		// The names are gathered first because copyAttributes takes them as an array.
		List<String> names = new ArrayList<String>();
		for (Iterator<String> it = request.getAttributeNames(); it.hasNext();)
			names.add(it.next());

		// The redirection keeps the request's provider, application, media, service and stage, so
		// following it reruns that same stage.
		DIFRedirection redirection = new DIFRedirection(request.getProvider(), request.getApplication(), request.getMedia(), request.getService(), request.getStage());
		redirection.copyAttributes(request, names.toArray(new String[0]));

		// Steps keep the order of the calls; the last one is the most recent.
		steps.add(new Step(serviceName, stopPoint, redirection));
	}

	/**
	 * This is the live list, so changes made through it change the history.
	 */
	public List<Step> getSteps() {
		return steps;
	}

	/**
	 * Removes the last step recorded.
	 */
	public void undoAddCallBack(DIFRequest request) {
		// Does nothing on an empty history.
		if (!steps.isEmpty())
			steps.remove(steps.size() - 1);
	}

	/**
	 * One service run.
	 */
	public static class Step implements Serializable {

		private static final long serialVersionUID = 1L;

		private final DIFRedirection redirection;
		private final String serviceName;
		private final boolean stopPoint;

		Step(String serviceName, boolean stopPoint, DIFRedirection redirection) {
			this.serviceName = serviceName;
			this.stopPoint = stopPoint;
			this.redirection = redirection;
		}

		/** The redirection that returns to this step. */
		public DIFRedirection getRedirection() {
			return redirection;
		}

		public String getServiceName() {
			return serviceName;
		}

		public boolean isStopPoint() {
			return stopPoint;
		}
	}
}
