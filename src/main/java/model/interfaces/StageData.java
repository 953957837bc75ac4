package model.interfaces;

/**
 * A stage of a service configuration: the business object that runs it and its view.
 */
public class StageData {

	private final String businessObject;
	/**
	 * The stage id used to find the stage's parameters, rules and messages.
	 */
	private final Short stage;
	private final String view;

	public StageData(Short stage, String businessObject, String view) {
		this.stage = stage;
		this.businessObject = businessObject;
		this.view = view;
	}

	public String getBusinessObject() {
		return businessObject;
	}

	public Short getStage() {
		return stage;
	}

	public String getView() {
		return view;
	}
}
