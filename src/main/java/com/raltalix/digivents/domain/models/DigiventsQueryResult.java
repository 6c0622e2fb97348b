package com.raltalix.digivents.domain.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rows of a DigiventsQuery, each a map from column name to value (numbers are Double).
 */
public class DigiventsQueryResult {

    private List<Map<String, Object>> rows;

    public DigiventsQueryResult(List<Map<String, Object>> rows) {
        this.rows = rows != null ? rows : new ArrayList<Map<String, Object>>();
    }

    public int size() {
        return rows.size();
    }

    public Map<String, Object> get(int index) {
        return rows.get(index);
    }
}
