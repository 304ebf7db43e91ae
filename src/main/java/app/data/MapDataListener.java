/*
 * Callback contract delivering one loaded place model, or a list of them.
 */
package app.data;

import com.bosch.app.cosa.model.OrtModel;

import java.util.List;

public interface MapDataListener {
	public void onModelLoaded(OrtModel ort);
	public void onListLoaded(List<OrtModel> orts);
}
