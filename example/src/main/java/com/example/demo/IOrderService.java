/*
 * Demo service interface carrying one of each API mark the scanners read: an EAI service id, an
 * EAI callback id and a RESTful GET path.
 */
package com.example.demo;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.eai.EAICallback;
import com.drarenor.app.service.eai.EAIService;
import com.drarenor.app.service.restful.DWRequestMapping;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.app.service.restful.DWRestfulService;

import java.util.List;

@DWRestfulService
public interface IOrderService extends DWService {

    /**
     * DemoApplicationTest expects this id and the callback id below in the registered service's
     * metadata.
     */
    @EAIService(id = "demo.order.create")
    String createOrder(String order);

    @EAICallback(id = "demo.order.created")
    void orderCreated(String order);

    @DWRequestMapping(path = "orders", method = DWRequestMethod.GET)
    List<String> listOrders();
}
