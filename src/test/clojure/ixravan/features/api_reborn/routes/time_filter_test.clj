;; Unit tests of filter-by-time on a three-point series keyed by :date.
(ns ixravan.features.api-reborn.routes.time-filter-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.features.api-reborn.routes.time-filter :as time-filter]
            [ixravan.features.util.api :as api-util]))

(def ^:private series {:series [{:date "2026-01-01"} {:date "2026-02-01"} {:date "2026-03-01"}]})

(deftest filters-by-inclusive-bounds
  (is (= [{:date "2026-02-01"} {:date "2026-03-01"}]
         ;; Bounds are inclusive, so the point dated exactly at from is kept.
         (:series (time-filter/filter-by-time series :series :date {:from "2026-02-01"}))))
  ;; With no bounds, the map comes back equal to its input.
  (is (= series (time-filter/filter-by-time series :series :date {}))))

(deftest from-after-to-answers-bad-request
  ;; filter-by-time throws when from is after to, and the wrapper turns that into a 400 response.
  (is (= 400 (:status (api-util/with-exceptions-as-bad-request*
                        #(time-filter/filter-by-time series :series :date {:from "2026-03-01" :to "2026-01-01"}))))))
