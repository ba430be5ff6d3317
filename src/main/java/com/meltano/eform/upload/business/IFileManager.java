package com.meltano.eform.upload.business;

import com.meltano.eform.upload.bean.FcAttachBean;

import java.io.InputStream;

/**
 *
 * <p>标题: 文件管理器接口</p>
 *
 * <p>描述: 声明对文件的上传、下载、删除操作</p>
 */
public interface IFileManager {

    /**
     * 上传文件
     *
     * @param fcAttachBean FcAttachBean
     * @param in    InputStream
     * @throws Exception
     */
    public String doUploadFile(FcAttachBean fcAttachBean, InputStream in) throws Exception;

    /**
     * 下载文件
     *
     * @param fcAttachBean FcAttachBean
     * @throws Exception
     * @return InputStream
     */
    public InputStream doDownloadFile(FcAttachBean fcAttachBean) throws Exception;

    /**
     * 删除文件
     *
     * @param fcAttachBean FcAttachBean
     * @throws Exception
     */
    public void doDeleteFile(FcAttachBean fcAttachBean) throws Exception;

}
