/*
 * Holds the outcome of matching bills to print templates: a map from each bill id to its
 * templates, the reverse map from each template to its bill ids, the set of ids left unmatched,
 * and the match level that was reached.
 */
package kd.bos.print.matchtpl;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MatcherResult {
    /**
     * Starts at 0 until a matcher sets the level it ended on.
     */
    private int endMatchLevel = 0;
    /**
     * LinkedHashMap keeps entries in insertion order when both maps are iterated.
     */
    private Map<Object, Set<MatcherTpl>> pkTplMap = new LinkedHashMap<>(16);
    private Map<MatcherTpl, Set<Object>> tplPkMap = new LinkedHashMap<>(16);
    private Set<Object> unMatchPkIdSet = new HashSet<>(16);

    public int getEndMatchLevel() {
        return this.endMatchLevel;
    }

    public void setEndMatchLevel(int endMatchLevel) {
        this.endMatchLevel = endMatchLevel;
    }

    public Map<Object, Set<MatcherTpl>> getPkTplMap() {
        return this.pkTplMap;
    }

    public void setPkTplMap(Map<Object, Set<MatcherTpl>> pkTplMap) {
        this.pkTplMap = pkTplMap;
    }

    public Map<MatcherTpl, Set<Object>> getTplPkMap() {
        return this.tplPkMap;
    }

    public void setTplPkMap(Map<MatcherTpl, Set<Object>> tplPkMap) {
        this.tplPkMap = tplPkMap;
    }

    public Set<Object> getUnMatchPkIdSet() {
        return this.unMatchPkIdSet;
    }

    public void setUnMatchPkIdSet(Set<Object> unMatchPkIdSet) {
        this.unMatchPkIdSet = unMatchPkIdSet;
    }
}
