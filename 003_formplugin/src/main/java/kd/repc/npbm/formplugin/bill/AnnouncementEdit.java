/*
 * Shows an announcement's attached files as download links inside the form's rich-text editor.
 * When data binds, the announcement id from the show parameters is used to fetch the attachments
 * in the attachmentpanel of the rebm_announcement bill. Each attachment is reduced to a name and
 * url map, and getRichContent turns that list into HTML paragraphs, with the first link under a
 * bold title. The HTML helpers are public static and keep no state.
 */
package kd.repc.npbm.formplugin.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.repc.npbm.common.constant.entity.AnnoRecruitConstant;

public class AnnouncementEdit extends AbstractFormPlugin {

    public AnnouncementEdit() {
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        // The annoId custom param must be a Long, or this cast throws ClassCastException.
        Long annoId = (Long) parameter.getCustomParam("annoId");
        ((RichTextEditor) this.getControl(AnnoRecruitConstant.RICHTEXTEDITORAP)).setText(this.getRichTextEditorapStr(annoId));
    }

    /**
     * Wraps title and content in a styled paragraph with a bold "title：" label. Both are inserted
     * as given, so content may carry markup, such as the anchor built by getRichContent.
     */
    public static String getProjectTag(String title, String content) {
        String titleTag = "<strong style=\"padding: 0px; margin: 0px; color: #505050; font-family: 微软雅黑, Arial;font-size: 14px; text-align: justify; white-space: normal;\">" + title + "：" + "</strong>";
        String paragraph = "<p style=\"line-height: 30px;font-size: 14px;font-weight: normal;\">" + titleTag + content + "</p>";
        return paragraph;
    }

    // 获取公告附件
    private String getRichTextEditorapStr(Object pkValue) {
        List<Map<String, Object>> attachs = this.getBillAttach("rebm_announcement", pkValue);
        // Passing a null subtitle makes getRichContent use the default 附件 label.
        String attachStr = getRichContent(attachs, (String) null);
        return attachStr;
    }

    /* 获取单据上传的附件 **/
    public List<Map<String, Object>> getBillAttach(String attachformid, Object pkValue) {
        List<Map<String, Object>> attachs = new ArrayList();
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(attachformid, pkValue, "attachmentpanel");
        if (attachments != null && attachments.size() != 0) {
            for(int i = 0; i < attachments.size(); ++i) {
                Map<String, Object> attach = new HashMap();
                Map<String, Object> attachment = (Map)attachments.get(i);
                attach.put("name", attachment.get("name"));
                attach.put("url", attachment.get("url"));
                attachs.add(attach);
            }

            return attachs;
        } else {
            return null;
        }
    }

    /**
     * Builds one paragraph per attachment, and returns an empty string for a null or empty list.
     */
    public static String getRichContent(List<Map<String, Object>> attachs, String subTitle) {
        String attachString = "";
        if (attachs != null && attachs.size() != 0) {
            String attachStr = new String();
            char quote = '"';
            String frontStr = " <a style='color:blue;' href = " + quote;
            // Combined with frontStr, each link reads href = "url"download="file" followed by the
            // name and </a>.
            String afterStr = quote + "download=" + quote + "file" + quote + ">";
            if (subTitle == null) {
                subTitle = "附件";
            }

            // Indents later links by 3 percent per two characters of the subtitle, so the default
            // two-character 附件 gives 3 * (2 / 2) = 3%.
            int marginLeft = 3 * (subTitle.length() / 2);

            for(int i = 0; i < attachs.size(); ++i) {
                String url = escapeHtml((String)((Map)attachs.get(i)).get("url"));
                String name = escapeHtml((String)((Map)attachs.get(i)).get("name"));
                // Only the first link gets the bold subtitle; each later link gets its own
                // indented paragraph.
                if (i == 0) {
                    attachStr = attachStr + getProjectTag(subTitle, frontStr + url + afterStr + name + "</a>");
                }

                if (i > 0) {
                    attachStr = attachStr + "<p style=\"line-height: 2em;font-size: 14px;margin-left:" + marginLeft + "%;\">" + frontStr + url + afterStr + name + "</a></p>";
                }
            }

            return attachStr;
        } else {
            return attachString;
        }
    }

    /**
     * Replaces the five characters & < > " ' with entities, and returns null for null input.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
}
