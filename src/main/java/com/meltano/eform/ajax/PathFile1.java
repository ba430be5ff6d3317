/*
 * Lists one server-side folder as an HTML table fragment for a browser-side file picker. GetUrl
 * reads the request settings from the child elements of the root of the public document field, by
 * their position. It maps a virtual path to a physical one if asked, and refuses any path that
 * normalizes outside the web application's real root. LoadFile then emits either a detail table
 * with one row per entry, or a grid that fills columns of maxRows entries top to bottom.
 * GetChinaFileType supplies the type label for each file from ExtensionMap, which LoadFile refills
 * on each call.
 */
package com.meltano.eform.ajax;

import com.meltano.eform.report.ext.GBTool;
import com.meltano.eform.util.PathTool;
import com.meltano.eform.util.StringTools;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class PathFile1 {

  /**
   * Must be set by the caller before GetUrl; its root's children are read by position, not by
   * name.
   */
  public Document document = null;

  /**
   * Number of rows in the list-mode grid, so entry n lands on row n % maxRows and a new column
   * starts every 13 entries.
   */
  private int maxRows = 13;
private static final Logger logger = Logger.getLogger(PathFile1.class
			.getName());  
  /**
   * Keys are lowercase extensions with their leading dot, such as ".doc", mapped to a display
   * label; GetChinaFileType adds the dot before looking up.
   */
  private Hashtable ExtensionMap = new Hashtable();

  private  void InitArray() {
    // Clearing first lets this run on every LoadFile call without stale entries.
    ExtensionMap.clear();
    ExtensionMap.put(".txt", "文本文件");
    ExtensionMap.put(".rar", "WinRAR 压缩文件");
    ExtensionMap.put(".exe", "应用程序");
    ExtensionMap.put(".doc", "Word 文档");
    ExtensionMap.put(".xls", "Excel 工作表");
    ExtensionMap.put(".zip", "WinZIP 压缩文件");
    ExtensionMap.put(".htm", "HTML 文档");
    ExtensionMap.put(".html", "HTML 文档");
    ExtensionMap.put(".dll", "应用程序扩展");
    ExtensionMap.put(".ppt", "PowerPoint 演示文档");
  }

  /**
   * Returns the HTML for the requested folder, or a plain message string when parsing fails, the
   * path is outside the web root, or the folder does not exist.
   */
  public String GetUrl(HttpServletRequest Request) {
    String path = "";
    String strType = "file";
    String IsVir = "no";
    String displayType = "";    
    String strFiles = "";
  
    try {
    	 Element root = document.getRootElement();
    	 int count = 0;
    	 // Children are taken in order: path, type, virtual flag, display type, extension filter;
    	 // extra children are ignored, and a missing one keeps its default above.
    	 for ( Iterator iii = root.elementIterator(); iii.hasNext();) {
    	        Element subEle = (Element) iii.next();
    	        String tmpValue = subEle.getText();
    	        switch (count) {
    	        case 0:
    	          path = tmpValue;
    	          break;
    	        case 1:
    	          strType = tmpValue;
    	          break;
    	        case 2:
    	          IsVir = tmpValue;
    	          break;
    	        case 3:
    	          displayType = tmpValue;
    	          break;
    	        case 4:
    	          strFiles = tmpValue;
    	          break;
    	        }
    	        count++;
    	    }
    }
    catch (Exception e) {
      // Any failure while reading the document becomes the returned text instead of HTML.
      return e.getMessage();
    }

    path = GBTool. fcTrans(path);

    // Only the exact value "yes" treats the path as virtual and maps it to a physical path.
    if (IsVir.equals("yes")) {
      path = PathTool.ToPhyPathSub(Request, path);
    }
    String root = Request.getSession().getServletContext().getRealPath("/");
    // Both sides are made absolute and normalized so ".." segments cannot escape, e.g. root /web
    // with path /web/../etc normalizes to /etc, which does not start with /web and is refused.
    if (!new File(path).toPath().toAbsolutePath().normalize().startsWith(new File(root).toPath().toAbsolutePath().normalize())) {
      return "路径超出Web根目录: " + path;
    }

    int iList = 1;
    // "list" selects the multi-column grid (2); any other value gives the detail table (1).
    if (displayType.equals("list")) {
      iList = 2;
    }

    return LoadFile(path, strType, strFiles, iList);
  }

  /**
   * Directories are emitted first, then files when strType is "file"; strFiles is a lowercase
   * substring filter on extensions, and iList selects the layout chosen in GetUrl.
   */
  private  String LoadFile(String path, String strType, String strFiles,
                           int iList) {
    String sRepTag = "***";
    InitArray();
    StringBuffer sb = new StringBuffer();
    logger.info(path);
    File dir = new File(path);
    if (!dir.exists())
      return "路径:" + path + " 不存在!";

    strFiles = strFiles.toLowerCase();

    // In list mode each entry is appended to one of these row buffers, and the rows are joined
    // into table rows only at the end.
    StringBuffer[] sbarr = new StringBuffer[maxRows]; //13 行
    for (int jj = 0; jj < maxRows; jj++) {
      sbarr[jj] = new StringBuffer();
    }
    // An offscreen image supplies font metrics so the grid column width can be sized to the widest
    // name in Arial 12 pixels, starting from a minimum of 10.
    Font font1 = new java.awt.Font("Arial", Font.PLAIN, 12);
    Graphics g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB).
        getGraphics();
    g.setFont(font1);
    FontMetrics fm = g.getFontMetrics(font1);
    int ColWidth = 10;

    File[] dirs = dir.listFiles(); //得到文件夹列表的数组

    // File sorts by pathname, so entries appear in name order within the same parent.
    Arrays.sort(dirs);

    sb.append("<table id=\"tab1\" cellSpacing=\"0\" bgcolor=\"#ffffff\" cellPadding=\"1\" border=\"0\">");
    int i = 0;
    int iBak = 0;
    for (i = 0; i < dirs.length; i++) {
      if (dirs[i].isDirectory()) {
        String sName = dirs[i].getName();
        if (iList == 1) {
          sb.append("<tr>");
          sb.append("<td width='180px' bgcolor=\"#f6f6f6\" nowrap>");
          sb.append("<nobr><span title=\"" + sName
                    +
                    "\" style=\"width:180;text-overflow : ellipsis; overflow : hidden\" type=\"Dir\" ><img src=\"../../fceform/images/ef_tree_close.png\">" +
                    sName + "</span></nobr>");
          sb.append("</td>");
          sb.append("<td width='70px'>&nbsp;</td>");
          sb.append("<td width='70px' nowrap title = '文件夹'><nobr><div style=\"width:70;text-overflow : ellipsis; overflow : hidden\">文件夹</div></nobr></td>");
          sb.append("<td width='180px'>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(dirs[i].lastModified())) + "</td>");
          sb.append("</tr>");
        }
        if (iList == 2) {
          // The cell opens with the "***" placeholder because the final column width is known only
          // after every name has been measured; the placeholder is replaced below.
          sbarr[iBak % maxRows].append(sRepTag+" type=\"Dir\" title='" + sName + "'><img src=\"../../fceform/images/ef_tree_close.png\">" +
                                       sName + "</span></nobr></td>");
          int fwidth = fm.stringWidth(sName);
          if (fwidth > ColWidth)
            ColWidth = fwidth;
        }
        iBak++;
      }
    }

    // Any other type value lists folders only.
    if (strType.equals("file")) {
      File[] files = dir.listFiles(); //得到文件列表的数组

      Arrays.sort(files);

      String tmpName;
      String strExtension;
      String tmpExt;
      // Counting continues from the number of folders, so files follow the folders in the same
      // column flow instead of restarting at row 0.
      int iCounts = iBak;
      for (int k = 0; k < files.length; k++) {
        if (dirs[k].isFile()) {
          tmpName = files[k].getName();
          strExtension = "";
          tmpExt = "";
          // The extension is the text after the last dot: "a.tar.GZ" gives tmpExt "GZ" and
          // strExtension "gz"; a name with no dot keeps both empty.
          int ipos1 = tmpName.lastIndexOf(".");
          if (ipos1 >= 0) {
            strExtension = tmpName.substring(ipos1 + 1,
                tmpName.length());
            tmpExt = strExtension;
            strExtension = strExtension.toLowerCase();
          }

          // An empty filter accepts every file; otherwise this is a substring test, so filter
          // "jpg,gif" accepts "jpg", and an empty extension matches any filter.
          if (strFiles.length() <= 0 || strFiles.indexOf(strExtension) >= 0) {
            // Extensions without a matching icon fall back to "other", which selects the other.gif
            // icon.
            if (!strExtension.equals("avi") && !strExtension.equals("css") &&
                !strExtension.equals("doc")
                && !strExtension.equals("gif") && !strExtension.equals("htm") &&
                !strExtension.equals("jpg")
                && !strExtension.equals("js") && !strExtension.equals("mid") &&
                !strExtension.equals("psd") && !strExtension.equals("rar") &&
                !strExtension.equals("txt")
                && !strExtension.equals("wav") && !strExtension.equals("xml") &&
                !strExtension.equals("xsl") && !strExtension.equals("zip")
                && !strExtension.equals("asf") && !strExtension.equals("mpeg") &&
                !strExtension.equals("mpg") && !strExtension.equals("pdf")
                && !strExtension.equals("ppt") && !strExtension.equals("swf") &&
                !strExtension.equals("au") && !strExtension.equals("bmp") &&
                !strExtension.equals("ini")
                && !strExtension.equals("mdb") && !strExtension.equals("midi") &&
                !strExtension.equals("mov") && !strExtension.equals("mp3")
                && !strExtension.equals("xls")) {
              strExtension = "other";
            }
            if (iList == 1) {
              sb.append("<tr>");
              sb.append("<td width='180px' bgcolor=\"#f6f6f6\" nowrap>");
              sb.append("<nobr><span title=\"" + tmpName +
                        "\" type=\"File\" style=\"width:180;text-overflow : ellipsis; overflow : hidden\"><img src=\"../../fceform/images/filetype/"
                        + strExtension + ".gif\">" +
                        tmpName + "</span></nobr>");
              sb.append("</td>");
              sb.append("<td width='70px'></td>");
              // The original-case extension is passed, so "DOC" misses the lowercase map key and
              // is labelled from its uppercase text.
              String tmp = GetChinaFileType(tmpExt);
              sb.append("<td width='70px' nowrap title = '" + tmp + "'><nobr><div style=\"width:70;text-overflow : ellipsis; overflow : hidden\">" + tmp + "</div></nobr></td>");
              sb.append("<td width='180px'>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(files[k].lastModified())) + "</td>");
              sb.append("</tr>");
            }
            if (iList == 2) {
              sbarr[iCounts % maxRows].append(sRepTag+" title=\"" + tmpName +
                  "\" type=\"File\"><img src=\"../../fceform/images/filetype/" +
                                         strExtension + ".gif\">" +
                                         tmpName + "</span></nobr></td>");
              int fwidth = fm.stringWidth(tmpName);
              if (fwidth > ColWidth)
                ColWidth = fwidth;
            }
            iCounts++;
          }
        }
      }
    }

    if (iList == 2) {
      for (int ii = 0; ii < maxRows; ii++) {
        // Each row replaces every placeholder with a cell opening that carries the widest measured
        // name as its width.
        sb.append("<tr>" + StringTools.replace(sbarr[ii].toString(), sRepTag, "<td width='" + ColWidth + "px'><nobr><span style='width:" + ColWidth + ";'") + "</tr>");
      }
    }
    sb.append("</table>");
    return sb.toString();
  }

  private  String GetChinaFileType(String strType) {
    // A file without an extension gets a generic label; a known extension gets its mapped label;
    // any other gets its uppercase extension followed by a suffix.
    if (strType.length() == 0) {
      return "其它文件";
    }
    // 映射表的键带有前导点号
    else if (ExtensionMap.containsKey("." + strType)) {
      return ExtensionMap.get("." + strType).toString();
    }
    else {
      return strType.toUpperCase() + "文件";
    }

  }
}
