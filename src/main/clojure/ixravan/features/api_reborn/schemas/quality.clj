;; The trend query, which is the time-series params plus an optional team or component filter, and
;; the engineering-outcomes query.
(ns ixravan.features.api-reborn.schemas.quality
  (:require [ixravan.features.api-reborn.schemas.query-params :as qp]))

(def trend-query-params
  ;; Appends entries to the shared :map with into, so type and name follow its from and to.
  (into qp/query-time-series-params
        [[:type {:optional true :description "Narrows the trend to one team or component, named by name."} [:enum :team :component]]
         [:name {:optional true :description "The team or component name; required with type."} :string]]))

;; baseline and target are required, and only the unplanned-work share may be left out.
(def engineering-outcomes-query-params
  [:map
   [:baseline {:description "Current Code Health, 1-10."} :double]
   [:target {:description "Target Code Health, 1-10."} :double]
   [:initialUnplannedWorkPct {:optional true :description "Current share of unplanned work, in percent."} :double]])
