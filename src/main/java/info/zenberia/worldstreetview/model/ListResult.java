package info.zenberia.worldstreetview.model;

import java.util.List;

/**
 * One page of a list, with the total count of the whole list.
 */
public class ListResult<T> {
	private int total;
	private List<T> list;

	public List<T> getList() {
		return list;
	}
	public int getTotal() {
		return total;
	}
	public void setList(List<T> list) {
		this.list = list;
	}
	public void setTotal(int total) {
		this.total = total;
	}
}
