package com.dradanex.boot.data.support.id.provider.uidgenerator.config;

/**
 * <p>Description: uid-generator配置，UID的位分配为：符号位(1) | 时间(秒) | workerId | 序列号，三者之和须为63</p>
 */
public class UidProperties {

    /**
     * 时间（秒）所占位数，默认30位，可使用约34年
     */
    private int timeBits = 30;

    /**
     * workerId所占位数，默认20位
     */
    private int workerBits = 20;

    /**
     * 每秒序列号所占位数，默认13位，即每秒8192个
     */
    private int seqBits = 13;

    /**
     * RingBuffer扩容参数，RingBuffer大小为 (最大序列号 + 1) << boostPower
     */
    private int boostPower = 3;

    /**
     * 填充阈值（百分比），RingBuffer中剩余可用UID少于该比例时异步填充
     */
    private int paddingFactor = 50;

    /**
     * 时间起点，格式yyyy-MM-dd
     */
    private String epochStr = "2023-01-01";

    public int getTimeBits() {
        return timeBits;
    }

    public void setTimeBits(int timeBits) {
        this.timeBits = timeBits;
    }

    public int getWorkerBits() {
        return workerBits;
    }

    public void setWorkerBits(int workerBits) {
        this.workerBits = workerBits;
    }

    public int getSeqBits() {
        return seqBits;
    }

    public void setSeqBits(int seqBits) {
        this.seqBits = seqBits;
    }

    public int getBoostPower() {
        return boostPower;
    }

    public void setBoostPower(int boostPower) {
        this.boostPower = boostPower;
    }

    public int getPaddingFactor() {
        return paddingFactor;
    }

    public void setPaddingFactor(int paddingFactor) {
        this.paddingFactor = paddingFactor;
    }

    public String getEpochStr() {
        return epochStr;
    }

    public void setEpochStr(String epochStr) {
        this.epochStr = epochStr;
    }
}
