/*
 * Holds the logger settings: encryption, whether and how often to upload, the upload address, the
 * file directory, the maximum file size and a device id. Both constructors are private, so
 * instances come from Builder.build, which copies the builder's values once. The config's own
 * setters can still change those values later. Nothing validates the values, so an empty address
 * or directory passes through unchanged.
 */
package com.evrefen.android.logan.java.api;

public class RzLoganConfig {
    private boolean encrypt;
    private boolean upload;
    private boolean deleteAfterUpload;
    private int uploadInternal;
    private String uploadAddress;
    private String fileDir;
    private int fileMaxSize;
    private String deviceId;

    private RzLoganConfig() {
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public boolean isUpload() {
        return upload;
    }

    public boolean isDeleteAfterUpload() {
        return deleteAfterUpload;
    }

    public int getUploadInternal() {
        return uploadInternal;
    }

    public String getUploadAddress() {
        return uploadAddress;
    }

    public String getFileDir() {
        return fileDir;
    }

    public int getFileMaxSize() {
        return fileMaxSize;
    }





    /**
     * Setters on a built config change it in place, so every holder of this instance sees the new
     * value.
     */
    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public void setDeleteAfterUpload(boolean deleteAfterUpload) {
        this.deleteAfterUpload = deleteAfterUpload;
    }

    public void setUploadInternal(int uploadInternal) {
        this.uploadInternal = uploadInternal;
    }

    public void setUploadAddress(String uploadAddress) {
        this.uploadAddress = uploadAddress;
    }

    public void setFileDir(String fileDir) {
        this.fileDir = fileDir;
    }

    public void setFileMaxSize(int fileMaxSize) {
        this.fileMaxSize = fileMaxSize;
    }


    @Override
    public String toString() {
        return "RzLoganConfig {" +
                "encrypt=" + encrypt +
                ", upload=" + upload +
                ", deleteAfterUpload=" + deleteAfterUpload +
                ", uploadInternal=" + uploadInternal +
                ", uploadAddress=" + uploadAddress +
                ", fileDir=" + fileDir +
                ", fileMaxSize='" + fileMaxSize +
                ", deviceId='" + deviceId +
                '}';
    }

    /**
     * Copies every builder field by value, so changing the builder after build() does not touch
     * this config.
     */
    private RzLoganConfig(Builder builder) {
        encrypt = builder.encrypt;
        upload = builder.upload;
        deleteAfterUpload = builder.deleteAfterUpload;
        uploadInternal = builder.uploadInternal;
        uploadAddress = builder.uploadAddress;
        fileDir = builder.fileDir;
        fileMaxSize = builder.fileMaxSize;
        deviceId = builder.deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Fluent builder: each setter returns the same builder so calls can be chained, and any field
     * left unset keeps its default below.
     */
    public static class Builder {

        private boolean encrypt = false;
        /**
         * Uploading, and deleting files after upload, are on by default, while encryption is off.
         */
        private boolean upload = true;
        private boolean deleteAfterUpload = true;
        private int uploadInternal = 60000;
        /**
         * The address, directory and device id default to empty strings rather than null.
         */
        private String uploadAddress = "";
        private String fileDir = "";
        /**
         * Default is 5 * 1024 * 1024 = 5,242,880.
         */
        private int fileMaxSize = 5* 1024 * 1024;
        private String deviceId = "";

        public Builder setEncrypt(boolean encrypt) {
            this.encrypt = encrypt;
            return this;
        }

        public Builder setUpload(boolean upload) {
            this.upload = upload;
            return this;
        }

        public Builder setDeleteAfterUpload(boolean deleteAfterUpload) {
            this.deleteAfterUpload = deleteAfterUpload;
            return this;
        }

        public Builder setUploadInternal(int uploadInternal) {
            this.uploadInternal = uploadInternal;
            return this;
        }

        public Builder setUploadAddress(String uploadAddress) {
            this.uploadAddress = uploadAddress;
            return this;
        }

        public Builder setFileDir(String fileDir) {
            this.fileDir = fileDir;
            return this;
        }

        public Builder setFileMaxSize(int fileMaxSize) {
            this.fileMaxSize = fileMaxSize;
            return this;
        }

        public Builder setDeviceId(String deviceId){
            this.deviceId = deviceId;
            return this;
        }

        /**
         * Each call returns a new config, so one builder can produce several independent
         * snapshots.
         */
        public RzLoganConfig build() {
            return new RzLoganConfig(this);
        }
    }
}
