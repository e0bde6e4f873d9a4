;; Treats the unplanned-work share as a straight line over the score. It scales a given or modelled
;; baseline share by the model's ratio between the two scores, then turns the time freed into a
;; speed change. Both results carry a band of ±25% from interval.
(ns ixravan.code-health.engineering-outcomes
  "Estimates how a change of Code Health moves unplanned work and development speed. Each outcome
  is an interval: a low and a high estimate around the expected change."
  (:require [ixravan.code-health.queries :as queries]
            [ixravan.features.util.api :as api-util]))

;; The share of time spent on unplanned work (defects, rework) falls as Code Health rises: from
;; about 70% at score 1 to about 20% at score 10.
(defn- unplanned-work-pct [code-health]
  ;; Worked: score 5.5 gives 70 - (50/9)*4.5 = 45. The lowest value, 20 at score 10, keeps the
  ;; ratio in estimate from dividing by zero.
  (- 70.0 (* (/ 50.0 9.0) (- code-health 1.0))))

(def ^:private uncertainty 0.25)

(defn- interval [expected]
  ;; Taking the absolute value keeps low below high for negative values as well: an expected -8
  ;; gives low -10 and high -6.
  (let [spread (* uncertainty (Math/abs (double expected)))]
    {:low (- expected spread) :expected expected :high (+ expected spread)}))

(defn estimate
  "Outcomes of moving from :baseline-code-health to :target-code-health (1-10). The unplanned work
  share at the baseline is :initial-unplanned-work-pct when given."
  [{:keys [baseline-code-health target-code-health initial-unplanned-work-pct]}]
  ;; Validation runs before any arithmetic, so the model below only ever sees numbers from 1 to 10.
  (when-not (and (queries/valid-score? baseline-code-health) (queries/valid-score? target-code-health))
    (api-util/throw-bad-request "baseline and target must be Code Health scores from 1 to 10"))
  ;; Worked: baseline 4 and target 7 give model shares of 53.33 and 36.67, a ratio of 0.6875. With
  ;; no initial share, the target share is 36.67, and the speed change is (63.33/46.67 - 1)*100,
  ;; about +35.7%.
  (let [baseline-pct (or initial-unplanned-work-pct (unplanned-work-pct baseline-code-health))
        target-pct (* baseline-pct (/ (unplanned-work-pct target-code-health) (unplanned-work-pct baseline-code-health)))
        planned-gain-pct (* 100.0 (- (/ (- 100.0 target-pct) (- 100.0 baseline-pct)) 1.0))]
    {:baseline baseline-code-health
     :target target-code-health
     :unplanned-work {:baseline-pct baseline-pct
                      :target-pct (interval target-pct)}
     :development-speed-change-pct (interval planned-gain-pct)}))
