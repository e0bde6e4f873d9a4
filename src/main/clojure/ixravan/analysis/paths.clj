;; Holds the bare file names of analysis results, grouped by kind: packaged public results, Code
;; Health results, file-level social results, architectural-level results and delta results.
;; Callers join a name to an analysis's result directory through their own path function, as the
;; hotspot recommendations lookup does with analysis-path-fn. Only the names live here. Changing a
;; value moves the file that every reader and writer uses at once. Renaming a var breaks only the
;; callers that refer to it.
(ns ixravan.analysis.paths
  "The names of the result files in an analysis's result directory.")

;; Public results, packaged for the API.
(def public-code-health-summary-json "public-code-health-summary.json")
(def public-code-health-benchmarks-json "public-code-health-benchmarks.json")
(def public-code-health-trend-json "public-code-health-trend.json")
(def public-code-health-alerts-json "public-code-health-alerts.json")
(def public-code-health-reviews-json "public-code-health-reviews.json")
(def public-hotspot-file-inventory-json "public-hotspot-file-inventory.json")
(def public-component-inventory-json "public-component-inventory.json")
(def public-folder-inventory-json "public-folder-inventory.json")
(def public-commit-activity-json "public-commit-activity.json")
;; Read by the hotspot recommendations lookup as one JSON object keyed by repo-scoped file path.
(def public-hotspot-recommendations-json "public-hotspot-recommendations.json")

;; Code health.
(def code-health-scores-csv "code-health-scores.csv")
;; Code Health results mix CSV and JSON names, so the suffix in each var name tells callers which
;; parser applies.
(def code-health-trend-recommendations-json "code-health-trend-recommendations.json")
(def code-health-predictions-hotspots-json "code-health-predictions-hotspots.json")
(def rising-hotspots-code-health-issues-json "rising-hotspots-code-health-issues.json")
(def warning-hotspots-csv "warning-hotspots.csv")
(def system-map-json "system-map.json")
(def file-summary-csv "file-summary.csv")

;; Social: file level.
(def social-main-dev "social-main-dev.csv")
(def knowledge-loss-csv "knowledge-loss.csv")
(def entity-ownership-csv-file-name "entity-ownership.csv")
(def team-knowledge-csv "team-knowledge.csv")
(def fragmentation-team-csv-file-name "fragmentation-team.csv")
(def lost-authors-csv "lost-authors.csv")
(def last-modification-date-csv "last-modification-date.csv")
(def age-csv-file-name "age.csv")

;; Social and hotspots: architectural level.
(def architectural-level-hotspots-csv "architectural-level-hotspots.csv")
(def architectural-level-main-dev-csv "architectural-level-main-dev.csv")
;; The var name is shortened to arch, but the file name spells out architectural-level. Search by
;; the value when tracing where this file is written or read.
(def arch-knowledge-loss-csv "architectural-level-knowledge-loss.csv")
(def architectural-level-ownership-csv "architectural-level-ownership.csv")
(def architectural-level-team-ownership-csv "architectural-level-team-ownership.csv")
(def architectural-fragmentation-csv-file-name "architectural-level-fragmentation-team.csv")

;; Delta (PR) analyses.
(def delta-trend-results-json "delta-trend-results.json")
(def delta-detailed-pr-statistics-result-json "delta-detailed-pr-statistics.json")
