/*
 * Holds the result of a completion request as a Jackson-bound bean. The suggestion list, total and
 * more-flag are nested inside a completion object, so the JSON has the form
 * {"completion":{"values":[...],"total":n,"hasMore":b}}. Boxed Integer and Boolean fields let a
 * missing total or flag stay null and be left out when written. Unknown fields in incoming JSON
 * are skipped.
 */
package com.zalsavan.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Result of a {@code completion/complete} request
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CompletionResponse {

    @JsonProperty("completion")
    private Completion completion;

    public CompletionResponse() {
    }

    public CompletionResponse(Completion completion) {
        this.completion = completion;
    }

    public Completion getCompletion() {
        return completion;
    }

    public void setCompletion(Completion completion) {
        this.completion = completion;
    }

    /**
     * Suggested values, their total and whether more exist
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Completion {

        @JsonProperty("values")
        private List<String> values;

        /**
         * Boxed so that null means absent. The code keeps it independent of the size of values and
         * never checks that the two agree.
         */
        @JsonProperty("total")
        private Integer total;

        /**
         * Null means the peer did not say, which is not the same as false.
         */
        @JsonProperty("hasMore")
        private Boolean hasMore;

        public Completion() {
        }

        /**
         * Stores the given list reference without copying it, so later changes to that list show
         * through getValues.
         */
        public Completion(List<String> values, Integer total, Boolean hasMore) {
            this.values = values;
            this.total = total;
            this.hasMore = hasMore;
        }

        public List<String> getValues() {
            return values;
        }

        public void setValues(List<String> values) {
            this.values = values;
        }

        public Integer getTotal() {
            return total;
        }

        public void setTotal(Integer total) {
            this.total = total;
        }

        public Boolean getHasMore() {
            return hasMore;
        }

        public void setHasMore(Boolean hasMore) {
            this.hasMore = hasMore;
        }
    }
}
