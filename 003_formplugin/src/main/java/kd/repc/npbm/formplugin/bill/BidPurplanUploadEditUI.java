/*
 * Backs a small upload dialog. After binding, it takes the view status from the show parameter,
 * adjusts the attachment panel's metadata and resets the model's changed flag. Pressing "btnok"
 * returns the first attachment's url and name to the parent as "fileUrl" and "fileName", then
 * closes the dialog.
 */
package kd.repc.npbm.formplugin.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BidPurplanUploadEditUI extends AbstractFormPlugin implements ClickListener {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		FormShowParameter param =  this.getView().getFormShowParameter();
		this.getView().setStatus(param.getStatus());

		Map<String, Object> activeItem = new HashMap<String, Object>();
		activeItem.put("l", "4");
		this.getView().updateControlMetadata("attachmentpanelap", activeItem);

		this.getModel().setDataChanged(false);
	}

	/**
	 * The click handler only fires for "btnok" because this listener is registered on it.
	 */
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btn = this.getView().getControl("btnok");
        btn.addClickListener(this);
    }
	
	@Override
	public void click(EventObject e) {

		Control control = (Control) e.getSource();
		String key = control.getKey();

		if ("btnok".equals(key)) {

			String fileUrl = "";
			String fileName = "";
			AttachmentPanel panel = (AttachmentPanel)this.getView().getControl("attachmentpanelap");
			List<Map<String,Object>> data = panel.getAttachmentData();
			// With no attachments, both values stay empty strings. Attachments after the first are
			// ignored.
			if(data.size()>0) {
				fileUrl = (String) data.get(0).get("url");
				fileName = (String) data.get(0).get("name");
			}

			Map<String,Object> map = new HashMap<String,Object>();
			map.put("fileUrl", fileUrl);
			map.put("fileName", fileName);
			this.getView().returnDataToParent(map);
			this.getView().close();
		}
	}
}
