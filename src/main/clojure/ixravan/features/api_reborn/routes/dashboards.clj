;; into appends the analytics dashboard routes as children of the data map, so each one gets the
;; camelCase middleware and the dashboards tag.
(ns ixravan.features.api-reborn.routes.dashboards
  "The dashboards route group: the analytics dashboard routes, served under /dashboards and
  /dashboard-templates, with camel-case responses."
  (:require [ixravan.features.api-reborn.middleware :as mw]
            [ixravan.features.api-reborn.routes.analytics :as analytics]))

(def sub-routes
  (into ["" {:middleware [mw/wrap-camel-response] :tags ["dashboards"]}]
        analytics/dashboards-routes))
