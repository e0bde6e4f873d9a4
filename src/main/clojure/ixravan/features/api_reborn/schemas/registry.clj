;; Maps the names used in [:ref "Name"] to their Malli schemas. These are the error bodies, small
;; API objects, and result-file schemas that accept any map. A ref whose name is missing from this
;; map cannot be resolved.
(ns ixravan.features.api-reborn.schemas.registry
  "The named schemas that routes refer to with [:ref \"Name\"]."
  (:require [ixravan.features.api-reborn.schemas.errors :as errors]))

;; A map with no declared keys, so any JSON object passes unchanged.
(def ^:private results-file
  ;; Packaged analysis results are served as the analysis wrote them.
  [:map {:description "Packaged analysis result"}])

;; Each file needs only a string :name, and any further keys are allowed.
(def ^:private alert-details
  ;; The files behind an alert, in the order that raised it.
  [:vector [:map [:name :string]]])

;; The keys must be spelled exactly as the [:ref ...] strings are. The three auth and not-found
;; errors share one body, and every Safeguards entry accepts any map.
(def registry
  {"BadRequestError"   errors/bad-request-response
   "UnauthorizedError" errors/error-response
   "ForbiddenError"    errors/error-response
   "NotFoundError"     errors/error-response
   "Account"           [:map [:accountId :int] [:userId :int] [:identity :string]
                        [:scopes [:vector :string]] [:privileges [:vector :string]]]
   "Area"              [:map [:id :int] [:name :string] [:parentAreaId {:optional true} [:maybe :int]]]
   "Tag"               [:map [:id :int] [:name :string]]
   "CodeHealthBenchmarks"                   results-file
   "CodeHealthDeclineAlertDetails"          alert-details
   "CodeHealthPredictedDeclineAlertDetails" alert-details
   "CodeHealthReview"                       results-file
   "CodeHealthSummary"                      results-file
   "CodeHealthTrend"                        results-file
   "CommitActivityStatistics"               results-file
   "ComponentInventory"                     results-file
   "EngineeringOutcomes"                    results-file
   "FolderInventory"                        results-file
   "HotspotFileInventory"                   results-file
   "HotspotRecommendationsResult"           results-file
   "QualityAlerts"                          results-file
   "RisingHotspotsCodeHealthAlertDetails"   alert-details
   "SafeguardsMcpOutcomes"                  [:map]
   "SafeguardsOrganizationMcpInsights"      [:map]
   "SafeguardsOrganizationUsers"            [:map]
   "SafeguardsPrInsights"                   [:map]
   "SafeguardsPrOutcomes"                   [:map]
   "SafeguardsProjectMcpInsights"           [:map]
   "SafeguardsProjectMcpOutcomes"           [:map]
   "SafeguardsProjectMcpUsers"              [:map]
   "SafeguardsUserMcpInsights"              [:map]})
