/*
 * Builds a lazily expanded checkbox tree of business form classes. hasSon asks FormClassManager
 * whether a node has any child classes by parent id. setSon loads the children for the current
 * system and adds one node per class, pre-checking those whose ids appear in the busids request
 * parameter. Both methods check access with the request and response first, and they run their
 * queries between setEgpDBName and resetCurrentDbName.
 */
package com.meltano.eform.systemManager;

import com.meltano.eform.util.TmpChangeDSUtil;
import com.meltano.epp.businessClassManager.businessManager.FormClassManager;
import com.meltano.epp.businessClassManager.vo.FormClass;
import com.meltano.security.AccessControl;
import com.meltano.sysmgrcore.exception.ManagerException;
import com.frameworkset.common.tag.tree.COMTree;
import com.frameworkset.common.tag.tree.itf.ITreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BusinessTypeTree extends COMTree
{
	/**
	 * Current system id from AccessControl; both methods overwrite it on each call, and setSon
	 * passes it to getEformClassList.
	 */
	private String appId="";
	//判断是否存在下级树节点
	public boolean hasSon(ITreeNode father)
	{
		TmpChangeDSUtil tmpChangeDSUtil = new TmpChangeDSUtil();
        tmpChangeDSUtil.setEgpDBName();
        try
		{
			FormClassManager formClassManager = new FormClassManager();
			AccessControl control = AccessControl.getInstance();
	        control.checkAccess(request, response);
	        appId = control.getCurrentSystemID();
			List formClassList = formClassManager.getEformClassListByUpId(father.getId());
			// Only emptiness matters here: the first element returns true, an empty list falls
			// through to the final false, and any exception also yields false.
			for(Iterator it = formClassList.iterator();it.hasNext();)
			{
				it.next();
				return true;
			}
           
		} catch (Exception e)
		{
			return false;
		}finally{
			// Runs however the try block exits, including the early returns, so the switched
			// database name is restored.
			tmpChangeDSUtil.resetCurrentDbName();
		}
		return false;
	}
	
	//设置下级树节点
	public boolean setSon(ITreeNode father, int curLevel)
	{
		TmpChangeDSUtil tmpChangeDSUtil = new TmpChangeDSUtil();
        tmpChangeDSUtil.setEgpDBName();
		FormClassManager formClassManager = new FormClassManager();
		AccessControl control = AccessControl.getInstance();
        control.checkAccess(request, response);
        appId = control.getCurrentSystemID();
		//取回页面传过来的业务分类id字符串
		String busids = StringUtils.defaultIfEmpty(request.getParameter("busids"), "");
		
		//将业务分类id转换为字符串数组
		String busid[] = busids.split(",");
		
		try
		{
			List sonClassList = new ArrayList();
			sonClassList = formClassManager.getEformClassList(appId,father.getId());
			if(sonClassList!=null)
			{
				Iterator iterator2 = sonClassList.iterator();
				/*
				 * 如果list不为null，往树节点中set值
				 * 这里判断某个业务分类节点是否被选中，如果是被选中，往map中设置“node_checkboxchecked”
				 * 为true，在jsp中此节点默认选中
				 */
				while(iterator2.hasNext())
				{
					FormClass formClass = (FormClass)iterator2.next();
					Map map2 = new HashMap();
					int k ;
					// k stops at the first matching id; if none matches, k ends equal to
					// busid.length, which the next test uses to mark the node unchecked. Example:
					// busids "3,7" and class id "7" breaks at k=1, so the node is checked.
					for( k=0;k<busid.length;k++)
					{
						if(busid[k].equals(formClass.getEc_id()))
						{
							map2.put("node_checkboxchecked", true);
							break;
						}
					}
					if(k>=busid.length)
					{
						map2.put("node_checkboxchecked", false);
					}
					addNode(father, formClass.getEc_id().trim() , formClass.getEc_name().trim() , "class" , true ,curLevel , null ,formClass.getEc_id()+","+ formClass.getEc_name() , formClass.getEc_id()+","+formClass.getEc_name() , map2);
				}
				return true;
			}
		} catch (ManagerException e)
		{
			e.printStackTrace();
			return false;
		}
		finally{
			tmpChangeDSUtil.resetCurrentDbName();
		}
		return true;
	}
}
