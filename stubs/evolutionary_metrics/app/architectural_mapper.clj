;; Stand-in for the analysis engine's architectural mapper, which is not part of this tree:
;; public_results/component_inventory.clj requires the namespace but calls none of its members.
(ns evolutionary-metrics.app.architectural-mapper)
