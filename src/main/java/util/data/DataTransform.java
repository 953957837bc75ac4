package util.data;

import java.util.ArrayList;
import java.util.List;

public class DataTransform {

	/**
	 * The mutation of each element of the list, in order; a null list gives an empty list.
	 */
	public static <S, T> List<T> mutateListData(List<S> list, Mutation<S, T> mutation) {
		// A new list each call, of the same size and order as the input.
		List<T> result = new ArrayList<T>();
		if (list != null) {
			for (S data : list)
				result.add(mutation.mutate(data));
		}
		return result;
	}
}
