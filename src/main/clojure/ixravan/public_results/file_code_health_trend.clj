;; Turns a file sample's :year, :month and :now scores into a dated, oldest-first series, dropping
;; any score that fails validation. It then derives direction from the rounded change between the
;; series' first and last points. Pace comes only from the month-to-now change in the sample, when
;; both of those scores are valid.
;; Callers build the series first and pass it to trend together with the same sample.
(ns ^{:doc "Code Health series and trend for a single file in the public file inventory.

   The full scan gives at most three reference points per file: a year ago, a
   month ago and now. The direction follows the move from the oldest point to
   now. The pace is fast only when the last month moved more than one Code
   Health point in that same direction."}
  ixravan.public-results.file-code-health-trend
  (:require [clj-time.core :as t]
            [ixravan.code-health.queries :as code-health-queries]
            [evolutionary-metrics.trends.dates :as dates]))

;; Moves within this band count as steady.
(def ^:private steady-band 0.05)

;; A monthly move larger than this counts as fast.
(def ^:private fast-monthly-move 1.0)

(defn- score-or-nil
  [score]
  (when (code-health-queries/valid-score? score)
    score))

;; The order year, month, now is what keeps the series oldest first.
(defn- reference-points
  [time-now {:keys [now month year]}]
  [[(t/minus time-now (t/years 1))  year]
   [(t/minus time-now (t/months 1)) month]
   [time-now                        now]])

(defn series
  "The file's Code Health reference points that have a score, oldest first."
  [time-now file-sample]
  (vec (keep (fn [[date score]]
               (when (score-or-nil score)
                 {:date  (dates/date->string date)
                  :value score}))
             (reference-points time-now file-sample))))

(defn- rounded-move
  "Scores carry two decimals, so rounding keeps float noise from deciding the
   pace at the fast boundary."
  [from to]
  ;; Example: from 7.5 to 8.73 gives 123.0, which rounds to 123 and so to 1.23.
  (/ (Math/round (* 100.0 (- to from))) 100.0))

(defn- direction-of
  [move]
  (cond
    ;; Inclusive band: a move of exactly 0.05 counts as steady.
    (<= (abs move) steady-band) "steady"
    (pos? move) "improving"
    :else "declining"))

(defn- large-monthly-move?
  [move]
  (> (abs move) fast-monthly-move))

(defn- moves-in-direction?
  [direction move]
  (= direction (direction-of move)))

(defn- fast-move?
  [direction move]
  ;; Example: an improving file whose last month moved -1.2 is large but declining, so it is not
  ;; fast.
  (and (large-monthly-move? move)
       (moves-in-direction? direction move)))

(defn- last-month-move
  [{:keys [now month]}]
  ;; A missing or invalid month or current score yields nil here, which makes the pace slow.
  (when-let [now (score-or-nil now)]
    (some-> (score-or-nil month)
            (rounded-move now))))

(defn- fast-last-month?
  [direction file-sample]
  (when-let [move (last-month-move file-sample)]
    (fast-move? direction move)))

(defn- pace-of
  [direction file-sample]
  (cond
    (= "steady" direction) nil
    (fast-last-month? direction file-sample) "fast"
    :else "slow"))

(defn trend
  "Returns `{:direction :pace}` for the series, or nil when the file has no
   historic Code Health."
  [file-sample series]
  ;; Direction needs at least two points, so a single current score gives nil.
  (when (< 1 (count series))
    (let [direction (direction-of (rounded-move (:value (first series))
                                                (:value (peek series))))]
      {:direction direction
       :pace      (pace-of direction file-sample)})))
