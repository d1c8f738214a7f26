/*
 * Holds one API id and two flags, and answers every id query (register, instance match,
 * versioning) with that same id; subclasses change the derived ids by overriding those getters.
 * Equality and hashing use only the id and the register flag, so two objects that differ only in
 * versionAble are equal and collapse to one entry in a hash set.
 */
package com.drarenor.loadbalance.scan.metadata;

import java.util.Objects;

/**
 * @Description: 此类作为默认ApiMetadata实现类,会根据API ID生成对应的nacos i,i matchId identityId
 */
public class CommonApiMetadata implements ApiMetadata {
    String apiId;
    boolean register;

    boolean versionAble;

    /**
     * Defaults to versionAble true and register false.
     */
    public CommonApiMetadata(String apiId) {
        this(apiId, true);
    }

    public CommonApiMetadata(String apiId, boolean versionAble) {
        this(apiId, versionAble, false);
    }

    public CommonApiMetadata(String apiId, boolean versionAble, boolean register) {
        this.apiId = apiId;
        this.versionAble = versionAble;
        this.register = register;
    }

    @Override
    public String getAPIid() {
        return apiId;
    }

    @Override
    public boolean getRegister() {
        return register;
    }

    @Override
    public boolean getVersionAble() {
        return versionAble;
    }

    @Override
    public String getRegisterId() {
        return apiId;
    }

    @Override
    public String getInstanceMatchId() {
        return apiId;
    }

    @Override
    public String getVersionAbleId() {
        return apiId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ApiMetadata{");
        sb.append("apiId='").append(apiId).append('\'');
        sb.append(", versionAble='").append(versionAble).append('\'');
        sb.append(", register='").append(register).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Uses instanceof rather than a class check, so an EAIMetadata and a plain
        // CommonApiMetadata with the same id and register true are equal in both directions.
        if (!(o instanceof CommonApiMetadata))
            return false;
        CommonApiMetadata that = (CommonApiMetadata) o;
        return register == that.register && Objects.equals(apiId, that.apiId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(apiId, register);
    }
}
