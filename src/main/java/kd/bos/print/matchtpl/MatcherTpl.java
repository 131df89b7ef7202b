/*
 * Value key for a matched template. Two instances are equal when both id and type are equal, nulls
 * matching nulls, so it can key a HashMap or HashSet.
 */
package kd.bos.print.matchtpl;

import java.util.Objects;

/**
 * 匹配到的模板：模板id与模板类型相同即为同一模板，单据合并到同一任务
 */
public class MatcherTpl {
    private String tplId;
    private String tplType;

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public String getTplType() {
        return tplType;
    }

    public void setTplType(String tplType) {
        this.tplType = tplType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MatcherTpl)) {
            return false;
        }
        MatcherTpl that = (MatcherTpl) o;
        return Objects.equals(tplId, that.tplId) && Objects.equals(tplType, that.tplType);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances share a hash code.
        return Objects.hash(tplId, tplType);
    }
}
