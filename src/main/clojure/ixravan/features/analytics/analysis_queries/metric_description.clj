;; Lists the metrics observed for each analytical unit, with display name, unit and description.
;; The dashboard templates name these same metrics as strings.
(ns ixravan.features.analytics.analysis-queries.metric-description
  "The metrics that analyses observe for each analytical unit.")

(def ^:private metric-definitions
  [{:metric :average-code-health :name "Average Code Health" :unit "score"
    :description "Code Health of all files, weighted by their lines of code (1-10)."}
   {:metric :hotspot-code-health :name "Hotspot Code Health" :unit "score"
    :description "Code Health of the hotspots, the most often changed code, weighted by their lines of code (1-10)."}
   {:metric :worst-performer-code-health :name "Worst Performer" :unit "score"
    :description "The lowest Code Health of any file (1-10)."}
   {:metric :lines-of-code :name "Lines of Code" :unit "lines"
    :description "Lines of code, without blanks and comments."}])

;; Returns the same static vector on every call. The :metric keywords match the keywordised metric
;; column that the readers produce.
(defn metrics [] metric-definitions)
