/*
 * Plain Spring MVC controller for GET /order/list, carrying none of the service interface's
 * load-balance marks.
 */
package com.example.demo;

import java.util.Collections;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/order")
public class OrderController {

    @GetMapping("/list")
    public List<String> list() {
        // Always an empty, immutable list.
        return Collections.emptyList();
    }
}
