package util.data;

/**
 * Turns an object of one type into an object of another.
 */
public interface Mutation<S, T> {

	/**
	 * Called once per element by DataTransform.mutateListData, in list order.
	 */
	T mutate(S data);
}
